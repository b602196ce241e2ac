/*
 * Runs list syncs queued through createIntent on a worker thread, then clears the matching
 * in-progress flag and broadcasts success and an article count under the caller's action.
 * RELOAD_ALL reports the whole list. The two download-more actions report only new articles,
 * unless the sync replaced a disk list; then the broadcast becomes RELOAD_ALL with the whole
 * count.
 */
package com.dranelia.articlesreader.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dranelia.articlesreader.app.ReaderApp;

public class DownloadArticlesListService extends IntentService {

    private ReaderApp app;

    public DownloadArticlesListService() {
        super("download_more");
    }

    /**
     * onHandleIntent reads these extras back; reset is stored under "reload".
     */
    public static Intent createIntent(Context context, String action, String server, int numOfPages, boolean reset) {
        Intent intent = new Intent(context, DownloadArticlesListService.class);
        intent.putExtra("server", server);
        intent.putExtra("num_of_pages", numOfPages);
        intent.putExtra("reload", reset);
        intent.putExtra("action", action);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (ReaderApp) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String serverString = intent.getStringExtra("server");
        int numOfPages = intent.getIntExtra("num_of_pages", 0);
        boolean reload = intent.getBooleanExtra("reload", false);
        String action = intent.getStringExtra("action");

        // The sizes before and after the sync give the number of new articles, so 20 then 30 gives
        // 10.
        int size = app.getArticles(serverString).getArticles().size();
        DownloadResult result = ArticleSync.syncArticles(this, serverString, numOfPages, reload);
        int newSize = app.getArticles(serverString).getArticles().size();

        int countArticles = 0;

        if (action.equals("com.dranelia.articlesreader.RELOAD_ALL")) {
            app.setReloading(serverString, false);
            countArticles = newSize;
        } else if (action.equals("com.dranelia.articlesreader.DOWNLOAD_MORE")
                || action.equals("com.dranelia.articlesreader.PAGER_ADAPTER_DOWNLOAD_MORE")) {
            app.setLoadingMore(serverString, false);
            countArticles = newSize - size;

            // A replaced list starts over, so a difference in size would not mean new articles.
            if (result.isSuccess() && result.isReloaded()) {
                countArticles = newSize;
                action = "com.dranelia.articlesreader.RELOAD_ALL";
            }
        }

        // Any other action is sent as given, with count 0.
        LocalBroadcastManager.getInstance(this).sendBroadcast(buildResultIntent(action, serverString, result.isSuccess(), countArticles));
    }

    private Intent buildResultIntent(String action, String serverString, boolean success, int countArticles) {
        Intent intent = new Intent(action);
        intent.putExtra("server", serverString);
        intent.putExtra("result", success);
        intent.putExtra("count", countArticles);
        return intent;
    }

}
