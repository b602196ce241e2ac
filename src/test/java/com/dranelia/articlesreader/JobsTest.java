/*
 * Checks each user job end to end. Every test starts a fresh server and AppDriver, through start
 * or by itself, then acts through the driver's tap, swipe and action helpers. It asserts on the
 * screen, the app's in-memory articles and trackers, and files on disk. The pager's page 0 is the
 * list and pages 1 to 20 hold the 20 articles, so list row i opens page i + 1, and loading more
 * adds five articles and five pages. stopServer runs after each test, stopping any server still
 * held and clearing the server property.
 */
package com.dranelia.articlesreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.dranelia.articlesreader.activity.ArticlesPagerActivity;
import com.dranelia.articlesreader.activity.BaseToolbarActivity;
import com.dranelia.articlesreader.activity.ChaptersPagerActivity;
import com.dranelia.articlesreader.activity.DiitSplashActivity;
import com.dranelia.articlesreader.activity.MainSplashActivity;
import com.dranelia.articlesreader.adapter.ArticlePagerAdapter;
import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.article.ArticleFragment;
import com.dranelia.articlesreader.article.ArticleTaskFragment;
import com.dranelia.articlesreader.prefs.ReadSettings;
import com.dranelia.articlesreader.storage.ArticleFileCache;
import com.dranelia.cdrdiit.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import newsserver.NewsServer;

/**
 * One test a job, each run as a user runs it: from the launcher, against the news server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private NewsServer server;
    private AppDriver driver;

    /**
     * Keeps the server in the field so stopServer can stop it even when an assertion fails.
     */
    private AppDriver start(Class<? extends Activity> launcher) throws Exception {
        server = AppDriver.startServer();
        driver = new AppDriver();
        driver.launch(launcher);
        return driver;
    }

    private ReaderApp app() {
        return (ReaderApp) driver.app;
    }

    @After
    public void stopServer() {
        // Null when a test never started a server, or stopped it itself and cleared the field.
        if (server != null) {
            server.stop();
        }
        // Clears the URL property so a later test does not inherit this test's value.
        System.clearProperty("articlesreader.server_url");
    }

    @Test
    public void startsOnEachServerAtItsFirstArticle() throws Exception {
        start(MainSplashActivity.class);
        assertTrue(driver.current() instanceof ArticlesPagerActivity);
        assertEquals("CDR articles", driver.title());
        assertEquals("#ffc62828", driver.toolbarColour());
        // Opens on page 1, the first article, after page 0's list: 21 pages for 20 articles.
        // Article 1003, two pages on, is already loaded too.
        assertEquals(1, driver.pager().getCurrentItem());
        assertEquals(21, driver.pager().getAdapter().getCount());
        assertNotNull(app().getArticles("cdr").getDetails(1003));
        assertTrue(driver.articleHtml().contains("News on processors #1"));

        // Closing everything and launching the other splash starts the app again on the second
        // server, with its own title, colour and articles.
        driver.closeAll();
        driver.launch(DiitSplashActivity.class);
        assertEquals("DIIT articles", driver.title());
        assertEquals("#ff1565c0", driver.toolbarColour());
        assertTrue(driver.articleHtml().contains("News on programming languages #1"));
    }

    @Test
    public void withNoServerAndNoCacheTheSplashShowsTheErrorAndCloses() throws Exception {
        // Nothing listens and nothing is cached, so the splash shows its error toast and finishes,
        // leaving no activity open.
        AppDriver.noServer();
        driver = new AppDriver();
        driver.launch(MainSplashActivity.class);
        assertEquals("Error loading articles", driver.lastToast());
        assertNull(driver.current());
    }

    @Test
    public void listShowsRowsOpensArticlesAndLoadsMore() throws Exception {
        start(MainSplashActivity.class);
        driver.swipeTo(0);
        // Row 1 is the second article. Its date field only has to be non-empty, and its image must
        // be a loaded bitmap.
        assertTrue(driver.rows().get(1), driver.rows().get(1).matches(
                "News on graphics cards #2 \\| A short summary of .* \\| .+ \\| thumbnail"));

        // Row 2 opens page 3, because the list occupies page 0.
        driver.tapRow(2);
        assertEquals(3, driver.pager().getCurrentItem());
        assertTrue(driver.articleHtml().contains("Building a home server, part 1"));

        driver.swipeTo(0);
        driver.tapMore();
        // More adds five articles: 25 are held and the pager has 26 pages with the list.
        assertEquals(26, driver.pager().getAdapter().getCount());
        assertEquals(25, app().getArticles("cdr").getArticles().size());
    }

    @Test
    public void pullToRefreshFetchesTheWholeListAgain() throws Exception {
        start(MainSplashActivity.class);
        driver.swipeTo(0);
        driver.tapMore();
        assertEquals(25, app().getArticles("cdr").getArticles().size());

        driver.pullToRefresh();
        // The refresh writes the cache file of the first list page and replaces the 25 held
        // articles with a fresh first 20.
        assertTrue(new File(driver.app.getCacheDir(), ArticleFileCache.listFileName(0, "cdr")).exists());
        assertEquals(20, app().getArticles("cdr").getArticles().size());
        assertEquals(21, driver.pager().getAdapter().getCount());
        // The reload flag is clear once the refresh has finished.
        assertFalse(app().isReloading("cdr"));
    }

    @Test
    public void articlePageOpensLinksOutsideFetchesMoreAtTheEndAndIsTracked() throws Exception {
        start(MainSplashActivity.class);
        String html = driver.articleHtml();
        assertTrue(html.contains("<h2"));
        assertTrue(html.contains("News on processors #1"));
        assertTrue(html.contains("A short summary of what is new on processors"));
        assertTrue(html.contains("This is the text of the cdr article 1001"));
        assertTrue(html.contains("/images/orange.png"));
        assertTrue(html.contains("<a href=\"http://cdr.cz/clanek/1001/diskuse\">Discussion</a>"));
        // Opening the article sends one screen view, /clanek/1001, to each of the two trackers.
        assertEquals("/clanek/1001", app().getTracker("cdr").getSentHits().get(0).get("screenName"));
        assertEquals("/clanek/1001", app().getTracker("_testTracker").getSentHits().get(0).get("screenName"));

        WebView webView = (WebView) driver.page().getView().findViewById(R.id.article_webview);
        // Returning true keeps the link out of the WebView. The app's outside intent is picked up
        // only by settle, which records it in outsideIntents because a VIEW intent names no
        // component.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/1001"));
        driver.settle();
        assertEquals(Intent.ACTION_VIEW, driver.outsideIntents.get(0).getAction());

        // Swiping to page 20, the last article, loads the next five.
        driver.swipeTo(20);
        assertEquals(26, driver.pager().getAdapter().getCount());
    }

    @Test
    public void chapterSpinnerOpensTheChaptersPagerAndUpClosesIt() throws Exception {
        start(MainSplashActivity.class);
        driver.swipeTo(0);
        // Row 3 is a part of a three-part series, so its spinner holds three chapters with part 2
        // selected.
        driver.tapRow(3);
        assertEquals(3, driver.chapters().getCount());
        assertEquals("Building a home server, part 2", driver.chapters().getSelectedItem().toString());

        // Chapter index 2 opens the chapters pager on its page 2, which shows part 3.
        driver.selectChapter(2);
        assertTrue(driver.current() instanceof ChaptersPagerActivity);
        assertEquals("Chapters - Building a home server, part 2", driver.title());
        assertEquals(2, driver.pager().getCurrentItem());
        assertTrue(driver.articleHtml().contains("Building a home server, part 3"));
        assertTrue(driver.articleHtml().contains("(cdr article 5)"));

        // Up finishes the chapters pager, and the list pager it covered resumes on page 4, where
        // row 3 left it.
        driver.up();
        assertTrue(driver.current() instanceof ArticlesPagerActivity);
        assertEquals(4, driver.pager().getCurrentItem());
    }

    @Test
    public void savedArticleIsReadFromItsFileAndCanBeDeleted() throws Exception {
        start(MainSplashActivity.class);
        driver.swipeTo(0);
        // Row 4 is article 1005.
        driver.tapRow(4);
        driver.tapAction(R.id.action_save_or_delete_article);
        assertEquals("Article saved", driver.lastToast());
        assertEquals("Delete", driver.saveActionTitle());

        // Without the network and its cache file, the article can only come from its saved file.
        assertTrue(new File(driver.app.getCacheDir(), ArticleFileCache.articleFileName(1005, "cdr")).delete());
        driver.setOnline(false);
        driver.closeAll();
        driver.launch(MainSplashActivity.class);
        driver.swipeTo(0);
        driver.tapRow(4);
        assertTrue(driver.articleHtml().contains("This is the text of the cdr article 1005"));

        driver.tapAction(R.id.action_save_or_delete_article);
        assertEquals("Article deleted", driver.lastToast());
        assertEquals("Save", driver.saveActionTitle());
        // Deleting removes the saved copy from the files directory, apart from the cache copy in
        // the cache directory.
        assertFalse(new File(driver.app.getFilesDir(), "cdr_1005.article").exists());

        // A callback that starts the next task on the same article hears that task finish too.
        final ArticleTaskFragment tasks = ((BaseToolbarActivity) driver.current()).getTaskFragment(true);
        final List<String> heard = new ArrayList<>();
        // The save callback starts a delete with itself as the callback, so both finishes must
        // reach the same object, in order, once settle runs them.
        tasks.saveArticle(new ArticleTaskFragment.TaskCallbacks() {
            public void onSaveStarted() {}
            public void onSaveFinished(boolean result) {
                heard.add("saved");
                tasks.deleteArticle(this, app(), "cdr", 1005);
            }
            public void onDeleteStarted() {}
            public void onDeleteFinished(boolean result) {
                heard.add("deleted");
            }
        }, app(), "cdr", 1005);
        driver.settle();
        assertEquals(Arrays.asList("saved", "deleted"), heard);
    }

    @Test
    public void shareActionHoldsTheOpenArticlesTitleAndUrl() throws Exception {
        start(MainSplashActivity.class);
        // Share text is the subject, a space, then the text: here the title and the article URL.
        // Page 2 is the second article.
        assertEquals("News on processors #1 http://cdr.cz/clanek/1001", driver.shareText());
        driver.swipeTo(2);
        assertEquals("News on graphics cards #2 http://cdr.cz/clanek/1002", driver.shareText());
    }

    @Test
    public void readPreferencesRecolourAndKeepTheTextSize() throws Exception {
        start(MainSplashActivity.class);
        // Night mode wraps the text in a white font, and OK dismisses the dialog, whose fragment
        // is gone afterwards.
        driver.setReadPreferences("night", 0);
        assertTrue(driver.articleHtml().contains("<font color='white'>"));
        assertNull(((FragmentActivity) driver.current()).getSupportFragmentManager().findFragmentByTag("text_size"));

        // Size 150 goes through the seek bar, and both the zoom and the stored setting follow it.
        // The smaller button then gives 80, and normal gives 100.
        driver.setReadPreferences("size", 150);
        assertEquals(150, driver.textZoom());
        assertEquals(150, ReadSettings.getTextSize(driver.app));
        driver.setReadPreferences("smaller", 0);
        assertEquals(80, driver.textZoom());
        assertEquals(80, ReadSettings.getTextSize(driver.app));
        driver.setReadPreferences("normal", 0);
        assertEquals(100, driver.textZoom());

        driver.swipeTo(0);
        // The list page follows the read mode too: black in night mode, white after day.
        assertEquals("#ff000000", driver.listBackground());
        driver.setReadPreferences("day", 0);
        assertEquals("#ffffffff", driver.listBackground());
    }

    @Test
    public void serverActionSwitchesServerAndBackUpAndListReturnToTheList() throws Exception {
        start(MainSplashActivity.class);
        // The server action is titled with the other server and swaps when tapped.
        assertEquals("DIIT", String.valueOf(driver.action(R.id.action_server).getTitle()));
        driver.tapAction(R.id.action_server);
        assertEquals("DIIT articles", driver.title());
        assertEquals("#ff1565c0", driver.toolbarColour());
        assertEquals("CDR", String.valueOf(driver.action(R.id.action_server).getTitle()));
        assertTrue(driver.articleHtml().contains("News on programming languages #1"));
        // The closed list's pager and article pages no longer take broadcasts.
        assertEquals(1, driver.receivers(ArticlePagerAdapter.class));
        assertEquals(2, driver.receivers(ArticleFragment.class));

        // Back from the DIIT article goes to its list on page 0, and so do up and the list action
        // from page 2. Back on the list page closes the app.
        driver.back();
        assertEquals(0, driver.pager().getCurrentItem());
        driver.swipeTo(2);
        driver.up();
        assertEquals(0, driver.pager().getCurrentItem());
        driver.swipeTo(2);
        driver.tapAction(R.id.action_articles_list);
        assertEquals(0, driver.pager().getCurrentItem());
        driver.back();
        assertNull(driver.current());
    }

    @Test
    public void offlineReadsTheCacheAndStartDeletesOldFiles() throws Exception {
        start(MainSplashActivity.class);
        // Four days in milliseconds, computed in long: 4 * 24 * 60 * 60 * 1000 = 345,600,000.
        long fourDaysAgo = System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000;
        File old = new File(driver.app.getCacheDir(), ArticleFileCache.articleFileName(1025, "cdr"));
        File other = new File(driver.app.getCacheDir(), "other.tmp");
        assertTrue(old.createNewFile() && old.setLastModified(fourDaysAgo));
        assertTrue(other.createNewFile() && other.setLastModified(fourDaysAgo));
        // Clearing the field after stopping keeps stopServer from stopping the server again.
        server.stop();
        server = null;
        driver.setOnline(false);
        driver.closeAll();

        driver.launch(MainSplashActivity.class);
        // The restart removes the old article cache file but keeps the file whose name is not one
        // of the app's. The list and first article still come from the cache, giving 21 pages.
        assertFalse(old.exists());
        assertTrue(other.exists());
        assertEquals(21, driver.pager().getAdapter().getCount());
        assertTrue(driver.articleHtml().contains("News on processors #1"));
    }
}
