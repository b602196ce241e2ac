/*
 * Loads a server's articles behind a splash layout, then hands off to the article pager. Three
 * background tasks run in a chain. PreloadTask sets up the servers, clears old cache files and
 * then picks the subclass's server index. DownloadTask syncs that server's article list, and
 * DownloadMoreTask fetches details for the first three articles. Only after the last task succeeds
 * does openArticles start ArticlesPagerActivity and close the splash; a failed step shows an error
 * toast and closes it instead.
 */
package com.dranelia.articlesreader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.network.ArticleSync;
import com.dranelia.articlesreader.storage.ArticleFileCache;
import com.dranelia.cdrdiit.R;

public abstract class SplashActivity extends FragmentActivity {
    private boolean downloading;
    private ReaderApp app;


    /**
     * This is skipped while downloading is set. The get call waits for the task's result, and any
     * exception it throws is only logged.
     */
    private void loadArticles(String serverName) {
        if (!downloading) {
            try {
                AsyncTask<Void, Void, Boolean> asyncTask = new DownloadTask(this, serverName);
                asyncTask.execute().get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startDownloadMore() {
        new DownloadMoreTask(3).execute();
    }

    /**
     * A start position is set only the first time a server is opened. Position 1 is the first
     * article after the list page. The server is then marked downloading, so later openings start
     * at the list.
     */
    private void openArticles() {
        Intent intent = new Intent(this, ArticlesPagerActivity.class);
        if (!app.isDownloading(app.getCurrentServerName())){
            intent.putExtra("article_position", 1);
            app.setDownloading(true, app.getCurrentServerName());
        }

        // The server name goes along so the pager can detect a server change in onNewIntent.
        // finish keeps back navigation from returning to the splash.
        intent.putExtra("server_string", app.getCurrentServerName());
        startActivity(intent);
        finish();
    }

    protected abstract int getServerIndex();

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        app = (ReaderApp) getApplication();

        // Restoring the flag stops a recreated splash from running the preload and download a
        // second time.
        if (savedInstanceState != null) {
            downloading = savedInstanceState.getBoolean("downloading_list_of_articles", false);
        } else {
            downloading = false;
        }

        if (!downloading) {
            new PreloadTask().execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("downloading_list_of_articles", downloading);
    }

    private class PreloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * This is read when the task is created on the main thread, before any background work
         * starts.
         */
        private final ReaderApp app = (ReaderApp) getApplication();

        protected Void preloadData(Void... voids) {
            app.initServers();
            ArticleFileCache.cleanOldFiles(app);
            return null;
        }

        protected void onPreloadFinished(Void result) {
            super.onPostExecute(result);
            // The server index is set only after initServers has run in the background; then that
            // server's list is loaded.
            app.setCurrentIndex(getServerIndex());
            loadArticles(app.getCurrentServerName());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return preloadData(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onPreloadFinished(result);
        }
    }

    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final ReaderApp app;
        private final String serverName;

        public DownloadTask(Context context, String serverName) {
            this.context = context;
            this.app = (ReaderApp) getApplication();
            this.serverName = serverName;
        }

        protected Boolean fetchArticles(Void... voids) {
            return ArticleSync.syncArticles(SplashActivity.this, serverName, 2, false).isSuccess();
        }

        protected void onFetchFinished(Boolean result) {
            // Success moves on to the detail downloads; failure closes the splash without opening
            // the pager.
            if (result) {
                startDownloadMore();
            } else {
                Toast.makeText(context, getString(R.string.error_loading_articles),
                        Toast.LENGTH_LONG).show();
                finish();
            }
            // The flag is cleared in both cases so that a later load can start.
            downloading = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return fetchArticles(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFetchFinished(result);
        }
    }

    private class DownloadMoreTask extends AsyncTask<Void, Void, Boolean> {
        private final int count;
        private DownloadMoreTask(int count) {
            this.count = count;
        }

        /**
         * Fetches details for count articles starting at offset 0, which is three here.
         */
        protected Boolean fetchMoreArticles(Void... voids) {
            return ArticleSync.downloadArticleDetails(
                    (ReaderApp) getApplication(), 0, count);
        }

        protected void onFetchMoreFinished(Boolean result) {
            if (result) {
                openArticles();
            } else {
                Toast.makeText(SplashActivity.this, getString(R.string.error_loading_articles),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return fetchMoreArticles(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFetchMoreFinished(result);
        }
    }

}
