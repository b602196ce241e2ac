/*
 * Runs ArticleSync and DownloadArticlesListService against a local NewsServer that AppDriver
 * starts. A receiver records each local broadcast the service sends for the MORE and RELOAD_ALL
 * actions. The tests follow several cases: two synced pages, a load of one more page, a reload
 * after the list came from disk, and failures with the server stopped or the device offline. For
 * each they check the stored list, its source and the report's extras. tearDown stops the server
 * unless a test already did, and it clears the server URL property.
 */
package com.dranelia.articlesreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.network.ArticleSync;
import com.dranelia.articlesreader.network.DownloadArticlesListService;
import com.dranelia.articlesreader.network.DownloadResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import newsserver.NewsServer;

/** ArticleSync's paging and the list service's report. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    /**
     * The service's reports carry one of these actions, with the extras count and result.
     */
    private static final String MORE = "com.dranelia.articlesreader.DOWNLOAD_MORE";
    private static final String RELOAD_ALL = "com.dranelia.articlesreader.RELOAD_ALL";

    private NewsServer server;
    private AppDriver driver;
    private ReaderApp app;
    /**
     * Every received broadcast, in arrival order; loadMore reads the last one.
     */
    private final List<Intent> reports = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        driver = new AppDriver();
        app = (ReaderApp) driver.app;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        };
        // The same receiver is registered under both actions, so reports of either kind land in
        // one list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(MORE));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(RELOAD_ALL));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("articlesreader.server_url");
    }

    private Intent loadMore(int pages) {
        // Starts the service for the given number of further "cdr" pages. The newest report is
        // read only after driver.settle returns, so the test depends on settle having let the
        // service finish and broadcast.
        app.startService(DownloadArticlesListService.createIntent(app, MORE, "cdr", pages, false));
        driver.settle();
        return reports.get(reports.size() - 1);
    }

    @Test
    public void moreFromTheNetworkReportsOnlyTheNewArticles() {
        // Two pages give 20 articles. One more page adds 5, so the report counts only those 5 new
        // ones while the list holds 25.
        assertTrue(ArticleSync.syncArticles(app, "cdr", 2, false).isSuccess());
        Intent report = loadMore(1);
        assertEquals(MORE, report.getAction());
        assertEquals(5, report.getIntExtra("count", -1));
        assertEquals(25, app.getArticles("cdr").getArticles().size());
        assertFalse(app.isLoadingMore("cdr"));
        // Past the last article the next page adds nothing, so its details are unavailable.
        assertFalse(ArticleSync.downloadArticleDetails(app, 25, 1));
    }

    @Test
    public void aListFromDiskIsFetchedAgainWholeAndReportedAsReloadAll() {
        assertTrue(ArticleSync.syncArticles(app, "cdr", 2, false).isSuccess());
        // initServers drops the in-memory list. Offline, the sync still succeeds from disk without
        // a reload, and getListSource reads 1 for that source.
        app.initServers();
        driver.setOnline(false);
        DownloadResult fromDisk = ArticleSync.syncArticles(app, "cdr", 2, false);
        assertTrue(fromDisk.isSuccess());
        assertFalse(fromDisk.isReloaded());
        assertEquals(1, app.getListSource("cdr"));

        driver.setOnline(true);
        // Back online, asking for one more page fetches the whole list again. The report is
        // RELOAD_ALL with count 25, the newest nid 1001 comes first, and the source becomes 2.
        Intent report = loadMore(1);
        assertEquals(RELOAD_ALL, report.getAction());
        assertEquals(25, report.getIntExtra("count", -1));
        assertEquals(25, app.getArticles("cdr").getArticles().size());
        assertEquals(1001, app.getArticles("cdr").getArticleIdAt(0));
        assertEquals(2, app.getListSource("cdr"));
    }

    @Test
    public void aFailedFetchKeepsTheListAndOfflineNeedsAListFromDisk() {
        assertTrue(ArticleSync.syncArticles(app, "cdr", 2, false).isSuccess());
        server.stop();
        server = null;
        // With the server stopped, a one-page sync with the last argument true fails, and the 20
        // articles already loaded stay.
        assertFalse(ArticleSync.syncArticles(app, "cdr", 1, true).isSuccess());
        assertEquals(20, app.getArticles("cdr").getArticles().size());

        driver.setOnline(false);
        // Offline, a sync fails even with 20 articles in memory, and the service reports result
        // false with count 0.
        assertFalse(ArticleSync.syncArticles(app, "cdr", 1, false).isSuccess());
        Intent report = loadMore(1);
        assertFalse(report.getBooleanExtra("result", true));
        assertEquals(0, report.getIntExtra("count", -1));
    }
}
