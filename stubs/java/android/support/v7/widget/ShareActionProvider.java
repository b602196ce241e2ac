package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for appcompat-v7's ShareActionProvider: the framework's
 * android.widget.ShareActionProvider, which the menu inflater creates from actionProviderClass.
 */
public class ShareActionProvider extends android.widget.ShareActionProvider {

    public ShareActionProvider(Context context) {
        super(context);
    }
}
