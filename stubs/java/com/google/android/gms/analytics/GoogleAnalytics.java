package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Plain stand-in for Google Analytics, an analytics service that is not rebuilt here: it hands
 * out trackers that keep their hits and send nothing anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The config resource is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
