/*
 * Dialog where the user picks day or night read mode and a text size, either from three preset
 * radio buttons or from a seek bar. Read mode choices and preset sizes are written to ReadSettings
 * at once and passed to the host through ReadPreferencesListener. Each seek bar step updates the
 * app's text size and the host live. That size is saved to ReadSettings only when the touch ends.
 * The host activity must implement ReadPreferencesListener, or onAttach throws.
 */
package com.dranelia.articlesreader.prefs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.cdrdiit.R;

public class ReadPreferencesFragment extends BaseDialogFragment
{
    private ReadPreferencesListener listener;
    private ReaderApp app;
    private TextView sizeLabel;

    public static ReadPreferencesFragment newInstance()
    {
        return new ReadPreferencesFragment();
    }

    /**
     * Any id other than the night button maps to day mode.
     */
    private static int radioIdToReadMode(int id)
    {
        switch(id)
        {
            case R.id.read_mode_night: return ReadSettings.MODE_NIGHT;
            case R.id.read_mode_day:
            default: return ReadSettings.MODE_DAY;
        }
    }

    private static int radioIdToTextSize(int id)
    {
        // Sizes are text zoom percents, the scale of the seek bar and ReadSettings.
        switch(id)
        {
            case R.id.text_size_smaller: return 80;
            case R.id.text_size_larger: return 120;
            case R.id.text_size_normal:
            default: return 100;
        }
    }

    private static int readModeToRadioId(int mode)
    {
        switch(mode)
        {
            case ReadSettings.MODE_NIGHT: return R.id.read_mode_night;
            case ReadSettings.MODE_DAY:
            default: return R.id.read_mode_day;
        }
    }

    private static int textSizeToRadioId(int size)
    {
        switch(size)
        {
            case 80: return R.id.text_size_smaller;
            case 100:
            // Any stored size other than the smaller and larger buttons' 80 and 120 selects the
            // normal button, including the default of 100 and the seek bar's other sizes.
            default: return R.id.text_size_normal;
            case 120: return R.id.text_size_larger;
        }
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.fragment_read_preferences;
    }

    @Override
    protected String getTitleText()
    {
        return getString(R.string.text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Dismissing applies nothing further, because each change takes effect as it is made.
        getDialog().setCanceledOnTouchOutside(true);
        app = (ReaderApp) getActivity().getApplication();

        // ok button
        v.findViewById(R.id.text_size_btn_ok).
                setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismiss();
                    }
                });

        RadioGroup g = (RadioGroup)v.findViewById(R.id.read_mode_radio_group);
        // The initial button is checked before the listener is set, so this setup does not call
        // onReadModeChanged or rewrite the stored mode.
        g.check(readModeToRadioId(ReadSettings.getReadMode(getActivity())));
        g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                onReadModeChanged(checkedId);
            }
        });

        g = (RadioGroup)v.findViewById(R.id.text_size_radio_group);
        g.check(textSizeToRadioId(ReadSettings.getTextSize(getActivity())));
        g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // A preset size is saved to ReadSettings at once; a seek bar size is saved only in
                // onStopTrackingTouch.
                int size = radioIdToTextSize(checkedId);
                ReadSettings.setTextSize(getActivity(), size);
                onTextSizeChanged(size);
            }
        });

        // seek bar
        sizeLabel = (TextView)v.findViewById(R.id.seek_bar_value);
        SeekBar seek = (SeekBar)v.findViewById(R.id.text_size_seek_bar);
        // The seek bar works relative to 40: a text size of 100 gives progress 60, and progress 60
        // gives 100 again in onProgressChanged.
        seek.setProgress(app.getTextSize() - 40);
        // The listener is attached after setProgress, so showing the initial position does not
        // call onTextSizeChanged.
        seek.setOnSeekBarChangeListener(new TextSizeSeekListener());

        return v;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // The cast fails unless the host implements the interface; the rethrown exception
            // names the activity in its message.
            listener = (ReadPreferencesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ReadPreferencesListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }

        ReaderApp readerApp = (ReaderApp)getActivity().getApplication();
        // The dialog style comes from the current server's dialog theme and is set in this creation
        // step, before the view is built.
        setStyle(0, readerApp.getCurrentDialogThemeRes());
    }

    public void onReadModeChanged(int checkId)
    {
        int mode = radioIdToReadMode(checkId);
        // Stored before the listener runs, so a host that reads ReadSettings.getReadMode sees the
        // new mode.
        ReadSettings.setReadMode(getActivity(), mode);
        if(listener != null) listener.onReadModeSelected(mode);
    }

    /**
     * The scale is stored as the app's text size right away for live preview.
     */
    public void onTextSizeChanged(int scale)
    {
        app.setTextSize(scale);
        if(listener != null) listener.onTextSizeSelected(scale);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared on detach; onReadModeChanged and onTextSizeChanged skip the host while it is
        // null.
        listener = null;
    }

    public interface ReadPreferencesListener
    {
        public void onReadModeSelected(int mode);
        public void onTextSizeSelected(int scale);
    }

    private class TextSizeSeekListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Progress 0 gives size 40, and progress 80 gives 120, the larger preset's size.
            int size = progress + 40;
            sizeLabel.setText(String.valueOf(size));
            onTextSizeChanged(size);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Writes once per drag, using the size that the last onTextSizeChanged stored in the
            // app.
            ReadSettings.setTextSize(getActivity(), app.getTextSize());
        }
    }
}
