/*
 * Pages through the chapters of one article, chosen by the article nid in the intent and opened at
 * the selected chapter nid. The chapter list comes from the app's current articles and feeds the
 * list pager adapter. accepts, passed to that adapter as its PositionFilter, looks a value up as a
 * chapter nid and scrolls there when it is found. The toolbar shows the chapters label with the
 * article title, and its up button closes the screen.
 */
package com.dranelia.articlesreader.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.dranelia.articlesreader.adapter.ArticleListPagerAdapter;
import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.article.ArticleFragment;
import com.dranelia.articlesreader.model.Section;
import com.dranelia.cdrdiit.R;

import java.util.List;

public class ChaptersPagerActivity extends BaseToolbarActivity
        implements ArticleListPagerAdapter.PositionFilter, ArticleFragment.Host {
    private ArticleListPagerAdapter adapter;
    private ViewPager pager;
    private List<Section.Chapter> chapters;

    private void updateTitle(final Section section) {
        getSupportActionBar().setTitle(getString(R.string.chapters) + " - " + section.getTitle());
    }

    @Override
    public void onReadModeSelected(int mode) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Chapter pages have no share or up state to track, so the article load and visibility
     * callbacks do nothing.
     */
    @Override
    public void onArticleLoaded(Section section, int nid) {

    }

    @Override
    public void onVisibilityChanged(boolean visibleToUser, Section section, int nid) {

    }

    @Override
    public void onTextSizeSelected(int scale) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean accepts(int position) {
        // A negative index means no chapter has this value as its nid. Otherwise the pager scrolls
        // there smoothly and true is returned.
        int index = ArticleFragment.indexOfChapter(chapters, position);
        if (index < 0) {
            return false;
        }
        pager.setCurrentItem(index, true);
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_articles_pager;
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    /**
     * Left empty so the base class does not apply the server-dependent setTitle call; onCreate
     * makes its own call.
     */
    @Override
    protected void setupActionBar() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both nids default to 0 when the intent lacks them.
        int articleNid = 0;
        int chapterNid = 0;
        if (getIntent() != null) {
            articleNid = getIntent().getIntExtra("article_nid", 0);
            chapterNid = getIntent().getIntExtra("selected_chapter_nid", 0);
        }
        ReaderApp app = (ReaderApp) getApplication();
        final Section section = app.getCurrentArticles().getDetails(articleNid);
        updateTitle(section);
        chapters = section.getChapters();
        adapter = new ArticleListPagerAdapter(this, getSupportFragmentManager(), chapters);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // The pager opens at the chapter with the selected nid, found by the same lookup that
        // accepts uses.
        int index = ArticleFragment.indexOfChapter(chapters, chapterNid);
        pager.setCurrentItem(index);
    }

    /**
     * The article pages look up their save action in this menu; the pager's own actions stay
     * hidden here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.articles_fragments, menu);
        menu.findItem(R.id.action_articles_list).setVisible(false);
        menu.findItem(R.id.action_server).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes this screen and returns to whatever started it.
        if (id == android.R.id.home) {
            finishActivity();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
