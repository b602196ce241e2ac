package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for Google Analytics' Tracker: each sent hit is kept with the screen name set
 * before it, and goes nowhere.
 */
public class Tracker {

    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("screenName", screenName);
        sentHits.add(sent);
    }

    /**
     * Google Analytics' Tracker has no such method.
     */
    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}
