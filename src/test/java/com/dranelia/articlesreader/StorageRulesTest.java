/*
 * Checks ArticleFileCache and ArticleStorage against the application's own cache and storage. The
 * cache writes a list page, and later reads it back, only for page numbers up to 2, and reading a
 * page fills that server's article list. Saved articles are known by their files. initServers
 * drops the in-memory details, loadArticle fills them in again, and deleting the file ends the
 * saved state.
 */
package com.dranelia.articlesreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.model.Section;
import com.dranelia.articlesreader.storage.ArticleFileCache;
import com.dranelia.articlesreader.storage.ArticleStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The file cache's list pages and the saved articles' files and pages. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
    private final ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();

    @Test
    public void onlyListPagesUpToTwoAreCachedAndAPageReadsBack() throws Exception {
        JSONArray page = new JSONArray("[{nid: 7, title: t, chaged: c, created: '2026-12-01T10:00', perex: p, "
                + "thumbnailURL: u}]");
        // Page 3 is refused: saving returns false, no file exists under its name, and loading it
        // fails.
        assertFalse(ArticleFileCache.saveArticleList(app, "cdr", page, 3));
        assertFalse(new File(app.getCacheDir(), ArticleFileCache.listFileName(3, "cdr")).exists());
        assertFalse(ArticleFileCache.loadArticleList(app, "cdr", 3));

        // Page 2 is written and read back. The list then starts with nid 7, and getLoadedPages
        // counts one loaded page even though the page number was 2.
        assertTrue(ArticleFileCache.saveArticleList(app, "cdr", page, 2));
        assertTrue(ArticleFileCache.loadArticleList(app, "cdr", 2));
        assertEquals(7, app.getArticles("cdr").getArticleIdAt(0));
        assertEquals(1, app.getLoadedPages("cdr"));
    }

    @Test
    public void savedArticlesAreKnownFromTheirFilesUntilDeleted() throws Exception {
        JSONObject json = new JSONObject("{title: Saved, author: a, articleURL: u, previewURL: p, content: c, "
                + "created: '2026-12-01T10:00'}");
        // Saving fails while the current articles hold no details for nid 42; putDetails supplies
        // them.
        assertFalse(ArticleStorage.saveArticle(app, "cdr", 42));
        app.getCurrentArticles().putDetails(json, new Section(json), 42);
        assertTrue(ArticleStorage.saveArticle(app, "cdr", 42));
        assertTrue(ArticleStorage.isSaved(app, "cdr", 42));
        // The saved state is kept per server name, so the same nid under "diit" is not saved.
        assertFalse(ArticleStorage.isSaved(app, "diit", 42));

        // After initServers the file still marks 42 as saved but the list has no details;
        // loadArticle reads the file and puts the details back into the list.
        app.initServers();
        assertTrue(ArticleStorage.isSaved(app, "cdr", 42));
        assertNull(app.getArticles("cdr").getDetails(42));
        assertEquals("Saved", ArticleStorage.loadArticle(app, "cdr", 42).getTitle());
        assertNotNull(app.getArticles("cdr").getDetails(42));

        // The first delete removes the file. A second delete then reports false, and loading gives
        // null.
        assertTrue(ArticleStorage.deleteArticle(app, "cdr", 42));
        assertFalse(ArticleStorage.isSaved(app, "cdr", 42));
        assertFalse(ArticleStorage.deleteArticle(app, "cdr", 42));
        assertNull(ArticleStorage.loadArticle(app, "cdr", 42));
    }
}
