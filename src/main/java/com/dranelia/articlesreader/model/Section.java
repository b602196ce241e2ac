/*
 * Holds one article's full content parsed from JSON, including its chapters sorted by nid. Its
 * date label reuses Article's parsing and relative formatting and is cached after the first call.
 */
package com.dranelia.articlesreader.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section {
    private final String title;
    private final String createdText;
    private final Date createdDate;
    private final String content;
    private final String articleUrl;
    private final String previewUrl;
    private final String author;
    private String cachedDateText;      // cached date in a current style (could be partially localized)
    private List<Chapter> chapters;

    /**
     * All other keys are required and throw when missing. A missing or malformed chapters array
     * only leaves chapters null, so callers of getChapters may get null.
     */
    public Section(JSONObject object) throws JSONException {
        title = object.getString("title");
        author = object.getString("author");
        articleUrl = object.getString("articleURL");
        previewUrl = object.getString("previewURL");
        content = object.getString("content");
        createdText = object.getString("created");
        createdDate = Article.parseDate(createdText);
        try {
            chapters = parseChapters(object.getJSONArray("chapters"));
        } catch (JSONException e) {
            chapters = null;
            e.printStackTrace();
        }
    }

    /**
     * The chapters are sorted ascending by nid regardless of JSON order, e.g. nids 30, 10, 20
     * become 10, 20, 30. An empty array gives an empty list.
     */
    private static List<Chapter> parseChapters(JSONArray jsonArray) throws JSONException {
        int size = jsonArray.length();
        List<Chapter> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            Chapter chapter = new Chapter(object);
            list.add(chapter);
        }
        Collections.sort(list);
        return list;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The label is cached on the first call, so the relative wording stays as it was then.
     */
    public String getDateText(Context context) {
        if (cachedDateText == null) {
            cachedDateText = Article.formatRelativeTime(context, createdDate);
        }
        return cachedDateText;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getContent() {
        return content;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    /**
     * Chapter implements the raw Comparable, so compareTo casts, and comparing with a non-Chapter
     * throws ClassCastException.
     */
    public static class Chapter implements Comparable {
        private final int nid;
        private final String title;

        public Chapter(JSONObject object) throws JSONException {
            nid = object.getInt("nid");
            title = object.getString("title");
        }

        public int getNid() {
            return nid;
        }

        @Override
        public int compareTo(Object another) {
            return compareByNid((Chapter) another);
        }

        /**
         * Comparisons are used instead of subtraction, so nids of opposite sign far apart can't
         * overflow into the wrong order.
         */
        public int compareByNid(Chapter another) {
            return nid < another.nid ? -1 : nid > another.nid ? 1 : 0;
        }

        /**
         * The title serves as the chapter's string form.
         */
        @Override
        public String toString() {
            return title;
        }
    }
}
