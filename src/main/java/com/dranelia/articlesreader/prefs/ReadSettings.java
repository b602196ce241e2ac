/*
 * Static helpers that keep the reader's text size and read mode in the private "user_prefs" shared
 * preferences and map a read mode to background and text colors. When nothing is stored, the
 * getters return a size of 100 and day mode. Any mode other than night gets the day colors. The
 * setters use apply(), which updates memory at once and writes to disk in the background.
 */
package com.dranelia.articlesreader.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class ReadSettings
{
    // read preferences
    private static final String APP_SETTINGS = "user_prefs";
    /**
     * The stored value is a text zoom percent, for example 100 for normal size.
     */
    private static final String KEY_TEXT_SIZE = "text_scale";
    private static final String KEY_READ_MODE = "read_mode";

    // read modes
    public static final int MODE_DAY = 1;
    public static final int MODE_NIGHT = 2;

    public static int backgroundColorForMode(int mode)
    {
        // Night swaps the day colors: black background with white text.
        switch(mode)
        {
            case MODE_DAY: return Color.WHITE;
            case MODE_NIGHT: return Color.BLACK;
            default: return Color.WHITE;
        }
    }

    public static int textColorForMode(int mode)
    {
        switch(mode)
        {
            case MODE_DAY: return Color.BLACK;
            case MODE_NIGHT: return Color.WHITE;
            default: return Color.BLACK;
        }
    }

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor editor(Context context)
    {
        return context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE).edit();
    }

    public static int getTextSize(Context context)
    {
        return preferences(context).getInt(KEY_TEXT_SIZE, 100);
    }

    public static void setTextSize(Context context, int value)
    {
        editor(context).putInt(KEY_TEXT_SIZE, value).apply();
    }

    public static int getReadMode(Context context)
    {
        return preferences(context).getInt(KEY_READ_MODE, MODE_DAY);
    }

    public static void setReadMode(Context context, int value)
    {
        editor(context).putInt(KEY_READ_MODE, value).apply();
    }
}
