/*
 * Pairs a raw JSON object with a Section; both are set only in the constructor and read through
 * getters.
 */
package com.dranelia.articlesreader.model;

import org.json.JSONObject;

public class ArticlePair {
    private JSONObject json;
    private Section section;


    public ArticlePair(JSONObject json, Section section)
    {
        super();
        this.json = json;
        this.section = section;
    }


    public JSONObject getJson() {
        return json;
    }


    public Section getSection() {
        return section;
    }
}
