package com.dranelia.articlesreader.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import com.dranelia.articlesreader.model.Article;
import com.dranelia.articlesreader.model.Section;

/**
 * A set of articles for use in detailed reading views.
 */
public class ArticleCollection {

    /**
     * Kept in the order articles were added; getArticleIdAt reads positions from this list.
     */
    private ArrayList<Article> articles = new ArrayList<>();
    /**
     * Keyed by article id and written only together with detailsById in putDetails, so both maps
     * hold the same ids.
     */
    private HashMap<Integer,JSONObject> jsonCache = new HashMap<>();
    private HashMap<Integer, Section> detailsById = new HashMap<>();

    public Section getDetails(int id) {
        return detailsById.get(id);
    }

    public ArrayList<Article> getArticles() {
        // Returns the live list, so changes made by callers change this collection.
        return articles;
    }

    public void addArticles(List<Article> newArticles) {
        articles.addAll(newArticles);
    }

    public void putDetails(JSONObject rawData, Section details, int articleId) {
        // A repeated id replaces the earlier raw data and details.
        jsonCache.put(articleId, rawData);
        detailsById.put(articleId, details);
    }

    /**
     * Gets JSON data for an article.
     *
     * @param id.
     * @return article rawData,may be null if the id does not match past put methods.
     */
    public JSONObject getJson(int id) {
        return jsonCache.get(id);
    }

    /**
     * Gets the id of an article at some position in an ordered collection of articles.
     *
     * @param position, must be a valid index.
     * @return the relevant id.
     */
    public int getArticleIdAt(int position) {
        return articles.get(position).getNid();
    }
}
