/*
 * Checks two screen rules against the real application object. ArticleListAdapter shows one row
 * per appended article plus a footer row, and that row's presence follows the FooterState.
 * ArticleHtml.buildArticlePage takes its text and link colours from the read mode and its border
 * colour from the current index.
 */
package com.dranelia.articlesreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranelia.articlesreader.adapter.ArticleListAdapter;
import com.dranelia.articlesreader.adapter.ArticleListAdapter.FooterState;
import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.content.ArticleHtml;
import com.dranelia.articlesreader.network.ArticleSync;
import com.dranelia.articlesreader.prefs.ReadSettings;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list adapter's footer and the article page's colours. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    private final ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();

    @Test
    public void footerRowComesAndGoesWithItsState() throws Exception {
        String article = "{title: t, chaged: c, created: '2026-12-01T10:00', perex: p, thumbnailURL: u, nid: ";
        app.getArticles("cdr").addArticles(ArticleSync.parseArticles(new JSONArray("[" + article + "1}]")));
        // The adapter takes the one article already in the "cdr" list. View type 1 is an article
        // row and view type 2 is the footer, which comes last, so the count is 2.
        ArticleListAdapter adapter = new ArticleListAdapter("cdr", app, null, 0);
        assertEquals(2, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(1));

        // With NOTHING the count is the articles alone, 1; PROGRESS adds the footer back, 2.
        adapter.setFooterState(FooterState.NOTHING, false);
        assertEquals(1, adapter.getItemCount());
        adapter.setFooterState(FooterState.PROGRESS, false);
        assertEquals(2, adapter.getItemCount());

        // Articles added to the server's list show only once appended.
        app.getArticles("cdr").addArticles(ArticleSync.parseArticles(new JSONArray("[" + article + "2}]")));
        assertEquals(2, adapter.getItemCount());
        // appendArticles(1) takes the next article from the list. That gives two article rows plus
        // the footer, which moves to position 2.
        adapter.appendArticles(1);
        assertEquals(3, adapter.getItemCount());
        assertEquals(2, adapter.getItemViewType(2));
    }

    @Test
    public void articlePageTakesTheReadModeAndTheServersColour() {
        // With the settings the app starts with, the page has black text, no white link rule and
        // the red border colour.
        String day = ArticleHtml.buildArticlePage(app, "d", "i", "<p>c</p>", "T", "P", "D");
        assertTrue(day.contains("<font color='black'>"));
        assertFalse(day.contains("a {color: white;}"));
        assertTrue(day.contains("border-color: #c62828"));

        // Night mode turns text and links white, and index 1 switches the border to the blue
        // colour.
        ReadSettings.setReadMode(app, ReadSettings.MODE_NIGHT);
        app.setCurrentIndex(1);
        String night = ArticleHtml.buildArticlePage(app, "d", "i", "<p>c</p>", "T", "P", "D");
        assertTrue(night.contains("<font color='white'>"));
        assertTrue(night.contains("a {color: white;}"));
        assertTrue(night.contains("border-color: #1565c0"));
    }
}
