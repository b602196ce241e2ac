/*
 * Holds one article list entry parsed from JSON, with a creation date parsed once and a relative
 * time label built on first use. formatRelativeTime and parseDate are static, so Section reuses
 * them for its own dates.
 */
package com.dranelia.articlesreader.model;

import android.content.Context;

import com.dranelia.cdrdiit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Article {
    private final int nid;
    private final String title;
    private final String changed;
    private final String createdText;
    private final Date createdDate;
    private final String perex;
    private final String thumbnailUrl;
    private String cachedTimeText; // could be partially localized

    /**
     * Every key is required: a missing one makes getString or getInt throw, so no partial Article
     * is built. An unparsable created value only leaves the date null.
     */
    public Article(JSONObject object) throws JSONException {
        nid = object.getInt("nid");
        title = object.getString("title");
        changed = object.getString("chaged");
        createdText = object.getString("created");
        createdDate = parseDate(createdText);
        perex = object.getString("perex");
        thumbnailUrl = object.getString("thumbnailURL");
    }

    /**
     * Whole elapsed hours, rounded down, choose the text. Examples: 30 minutes or a future date
     * gives the now text, and 90 minutes gives the one-hour text. Five hours gives time_ago, 5 and
     * time_hours joined by spaces. A date on the previous calendar day gives yesterday, even under
     * 24 hours. Anything else gives a short locale date, and a null date gives an empty string.
     */
    public static String formatRelativeTime(Context context, Date date) {
        String timeText;

        if (date == null) {
            timeText = "";
        } else {
            Date now = new Date(System.currentTimeMillis());
            long diff = now.getTime() - date.getTime();
            long hours = diff / (60 * 60 * 1000);

            if (hours <= 0) {
                return getText(context, R.string.time_now);
            }

            boolean yesterday = isYesterday(date);

            if (hours < 24 && !yesterday) {
                if (hours == 1) {
                    return getText(context, R.string.time_1_hour);
                } else {
                    return getText(context, R.string.time_ago) + ' ' + hours
                            + ' ' + getText(context, R.string.time_hours);
                }
            } else if (yesterday) {
                return getText(context, R.string.time_yesterday);
            } else {
                return android.text.format.DateFormat.getDateFormat(context).format(date);
            }
        }

        return timeText;
    }

    public static Date parseDate(String dateText) {
        Date date = null;
        // The format uses the default locale and time zone. parse reads from the start of the
        // text, so anything after the minutes is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

        try {
            date = sdf.parse(dateText);
        } catch (ParseException e) {
            // an unparsable date gives null
        }
        return date;
    }

    private static String getText(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * Steps today back one day, then compares year and day of year in the default time zone, so
     * Calendar handles month and year boundaries.
     */
    private static boolean isYesterday(Date date) {
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(new Date(System.currentTimeMillis()));
        todayCal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.setTime(date);
        return todayCal.get(Calendar.YEAR) == yesterdayCal.get(Calendar.YEAR) && todayCal
                .get(Calendar.DAY_OF_YEAR) == yesterdayCal.get(Calendar.DAY_OF_YEAR);
    }

    public int getNid() {
        return nid;
    }

    /**
     * The label is computed once and then reused, so it keeps the wording from the first call.
     */
    public String getTimeLabel(Context context) {
        if (cachedTimeText == null) {
            cachedTimeText = formatRelativeTime(context, createdDate);
        }

        return cachedTimeText;
    }

    public String getTitle() {
        return title;
    }

    public String getPerex() {
        return perex;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
