/*
 * Fetches one article's details on an IntentService worker thread when they are not in memory,
 * stores them in the server's collection and broadcasts a boolean result locally under the action
 * the caller named. If the details are already present, nothing is sent.
 */
package com.dranelia.articlesreader.network;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dranelia.articlesreader.model.ArticlePair;
import com.dranelia.articlesreader.app.ReaderApp;

import org.json.JSONException;

public class DownloadArticleService extends IntentService {

    /**
     * Set in onCreate, which runs before any onHandleIntent.
     */
    private ReaderApp app;

    public DownloadArticleService() {
        super("download_more");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (ReaderApp) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String serverString = intent.getStringExtra("server");
        // A missing nid extra reads as 0.
        int articleNid = intent.getIntExtra("article_nid", 0);

        if (app.getArticles(serverString).getDetails(articleNid) == null) {
            // article is not in memory
            String action = intent.getStringExtra("action");
            boolean result = downloadArticle(serverString, articleNid);

            // sendBroadcast sends the result intent built from the caller's action.
            LocalBroadcastManager.getInstance(this).sendBroadcast(buildResultIntent(action, result));
        }

    }

    private Intent buildResultIntent(String action, boolean result) {
        Intent intent = new Intent(action);
        intent.putExtra("result", result);
        return intent;
    }

    /**
     * Returns false when fetchArticle gives null or throws JSONException; only a successful fetch
     * touches the collection.
     */
    private boolean downloadArticle(String server, int articleNid) {
        boolean result = false;
        try {
            ArticlePair articlePair = ArticleSync.fetchArticle(app, server, articleNid);
            if (articlePair != null) {
                app.getArticles(server).putDetails(
                        articlePair.getJson(), articlePair.getSection(), articleNid);
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
