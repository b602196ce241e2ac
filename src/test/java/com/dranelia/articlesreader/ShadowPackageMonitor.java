package com.dranelia.articlesreader;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's package manager can't take package monitor callbacks, which the framework's
 * ShareActionProvider registers through its ActivityChooserModel: a device's package changes are
 * not watched here.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    /**
     * Registers nothing, so no package changes reach the chooser model and unregister has nothing
     * to undo.
     */
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    @Implementation
    protected void unregister() {
    }
}
