/*
 * Base for dialog fragments: when the view is created, it sets the dialog title from getTitleText
 * and inflates the layout from getLayoutResId, both supplied by the subclass.
 */
package com.dranelia.articlesreader.prefs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseDialogFragment extends DialogFragment
{
    protected abstract int getLayoutResId();
    protected abstract String getTitleText();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().setTitle(getTitleText());
        return inflater.inflate(getLayoutResId(), container, false);
    }
}
