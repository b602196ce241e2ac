/*
 * Shows a server's articles in a pager whose page 0 is the article list and whose later pages are
 * single articles. Fragments call back through the host interfaces. A list selection moves the
 * pager, and an article load updates the share intent and the up button. The start and end of a
 * load toggle paging through onLoadStarted and onRefreshDone. Local broadcasts received between
 * onStart and onStop also end a load and may refresh the adapter. Switching server advances the
 * app to its next server and restarts the activity for it.
 */
package com.dranelia.articlesreader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import com.dranelia.articlesreader.ServerMenuIds;
import com.dranelia.articlesreader.adapter.ArticlePagerAdapter;
import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.article.ArticleFragment;
import com.dranelia.articlesreader.article.ArticlesListFragment;
import com.dranelia.articlesreader.model.Section;
import com.dranelia.articlesreader.pager.ArticlesViewPager;
import com.dranelia.articlesreader.util.ActivityRestarter;
import com.dranelia.cdrdiit.R;

import java.net.URL;

public class ArticlesPagerActivity extends BaseToolbarActivity
        implements ArticleFragment.Host, ArticlesListFragment.ArticlesHost, ArticlesListFragment.ArticleSelectionListener {
    private ReaderApp app;
    private ArticlesViewPager pager;
    private ArticlePagerAdapter pagerAdapter;
    private Menu menu;
    private MenuItem shareItem;
    private ShareActionProvider shareProvider;
    private Intent shareIntent;
    private boolean shareItemEnabled = false;
    private boolean homeAsUpEnabled = false;
    /**
     * This is the start page requested by the intent. When the adapter holds fewer pages at
     * creation, the pager starts at 0 and pendingPagerJump lets onArticlesReady jump here later.
     */
    private int startPosition = 0;
    private boolean pendingPagerJump = false;
    private String serverString = null;
    /**
     * One receiver instance handles all three reload actions. It is registered in onStart and
     * unregistered in onStop.
     */
    private ReloadReceiver reloadReceiver = new ReloadReceiver();

    private void shareArticle(Section section) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String articlePart = section.getArticleUrl();

        URL url = null;
        try {
            url = new URL(articlePart);
        } catch (Exception e) {
            try {
                url = new URL("http://" + serverString + ".cz" + articlePart);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, section.getTitle());
        // If both URL constructions fail, the intent carries only the subject.
        if (url != null) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, url.toString());
        }
        sendIntent.setType("text/plain");
        setShareIntent(sendIntent);
    }

    /**
     * The intent is stored even before the menu exists, so onCreateOptionsMenu can apply it later.
     */
    private void setShareIntent(Intent shareIntent) {
        this.shareIntent = shareIntent;
        if (shareProvider != null) {
            shareProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * The call to setDisplayHomeAsUpEnabled runs only when the value changes.
     */
    private void setHomeAsUpEnabled(boolean enabled) {
        if (homeAsUpEnabled != enabled) {
            homeAsUpEnabled = enabled;
            getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUpEnabled);
        }
    }

    /**
     * The visibility is remembered even when the menu doesn't exist yet, and onCreateOptionsMenu
     * applies the stored value.
     */
    private void setShareItemEnabled(boolean enabled) {
        shareItemEnabled = enabled;
        if (shareItem != null) {
            shareItem.setVisible(shareItemEnabled);
        }
    }

    /**
     * Shows the current server's title and icon on the server action. It does nothing until
     * ReaderApp reports ready, and it needs onCreateOptionsMenu to have set menu first.
     */
    private void updateMenuItem() {
        if (ReaderApp.isReady()) {
            MenuItem item = menu.findItem(ServerMenuIds.getActionServerId());
            item.setTitle(app.getCurrentServerTitleRes());
            item.setIcon(app.getCurrentActionIconRes());
        }
    }

    private void goToFirstPage() {
        pager.setCurrentItem(0);
    }

    /**
     * The list is page 0, so both the up button and the list action land there.
     */
    private void goToArticlesList() {
        goToFirstPage();
    }

    /**
     * Restarts through ActivityRestarter with the app's current server name, so the pager is
     * rebuilt for that server.
     */
    private void openServerSelection() {
        ActivityRestarter.restartWithServer(this, app.getCurrentServerName());
    }

    /**
     * The article data is reloaded before the pager is notified, so the page count it reads is
     * already updated.
     */
    private void refreshPagerAdapter() {
        pagerAdapter.refreshArticles();
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Read mode and text size changes only re-notify the adapter, so the pager asks for its pages
     * again with the new settings.
     */
    @Override
    public void onReadModeSelected(int mode) {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onArticleLoaded(Section section, int nid) {
        shareArticle(section);
        setShareItemEnabled(true);
    }

    @Override
    public void onVisibilityChanged(boolean visibleToUser, Section section, int nid) {
        setHomeAsUpEnabled(true);
    }

    @Override
    public void onTextSizeSelected(int scale) {
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the app to its next server, updates the server action, then restarts for that server.
     * It is ignored until the app is ready.
     */
    public void reloadArticles() {
        if (ReaderApp.isReady()) {
            app.nextServer();
            updateMenuItem();
            openServerSelection();
        }
    }

    @Override
    public void onArticleSelected(int position) {
        pager.setCurrentItem(position + 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_articles_pager;
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    public void onArticlesReady() {
        refreshPagerAdapter();
        if (pendingPagerJump) {
            if (pager.getCurrentItem() != startPosition) {
                if (startPosition < pagerAdapter.getCount()) {
                    pager.setCurrentItem(startPosition);
                    pendingPagerJump = false;
                }
            }
        }
    }

    @Override
    public void onBecameVisible() {
        setHomeAsUpEnabled(false);
        setShareItemEnabled(false);
    }

    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            goToFirstPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The server string is kept for comparison in onNewIntent and for building share URLs from
        // relative links.
        if (getIntent() != null) {
            serverString = getIntent().getStringExtra("server_string");
        }

        app = (ReaderApp) getApplication();

        boolean savedHomeAsUpEnabled = false;

        if (savedInstanceState != null) {
            savedHomeAsUpEnabled = savedInstanceState.getBoolean("home_as_up_enabled", false);
            shareItemEnabled = savedInstanceState.getBoolean("share_item_enabled", false);
        }

        // homeAsUpEnabled starts false, so a saved false changes nothing and only a saved true
        // reaches the action bar.
        setHomeAsUpEnabled(savedHomeAsUpEnabled);

        // Loads from offset 0 only for a reloading server; otherwise it refreshes whatever is
        // already there.
        pagerAdapter = new ArticlePagerAdapter(getApplicationContext(), this, getSupportFragmentManager());
        if (app.isReloading(app.getCurrentServerName())) pagerAdapter.setArticleCount(0);
        else pagerAdapter.refreshArticles();
        pager = (ArticlesViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        int startFrom = 0;
        if (getIntent() != null) {
            startFrom = getIntent().getIntExtra("article_position", 0);
            startPosition = startFrom;
            // A start page beyond the pages loaded so far is deferred: the pager opens on the
            // list, and onArticlesReady jumps later.
            if (startPosition >= pagerAdapter.getCount()) {
                startFrom = 0;
                pendingPagerJump = true;
            }
        }

        pager.setCurrentItem(startFrom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items and the share provider exist only from here on, so the server title and the
        // stored share state are applied now.
        getMenuInflater().inflate(R.menu.articles_fragments, menu);
        this.menu = menu;
        updateMenuItem();

        shareItem = menu.findItem(R.id.action_share);
        shareProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareIntent != null) {
            shareProvider.setShareIntent(shareIntent);
        }
        shareItem.setVisible(shareItemEnabled);

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A different server string restarts the activity for the app's current server. With no
        // stored string, nothing happens.
        String serverType = intent.getStringExtra("server_string");
        if (serverString != null && !serverString.equals(serverType))
            ActivityRestarter.restartWithServer(this, app.getCurrentServerName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Find and handle data and action buttons
        if (id == android.R.id.home) {
            goToArticlesList();
        } else if (id == R.id.action_articles_list) {
            goToArticlesList();
        } else if (ServerMenuIds.isActionServer(id)) {
            reloadArticles();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("home_as_up_enabled", homeAsUpEnabled);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A server not reloading, with at most the list page, never gets a load callback, so
        // paging is re-enabled here.
        if (!app.isReloading(app.getCurrentServerName()) && pagerAdapter.getCount() <= 1) {
            onRefreshDone();
        }

        // The adapter is refreshed on every start, so articles fetched while the activity was
        // stopped show up.
        refreshPagerAdapter();

        // The same receiver is registered once per action, and the single unregister in onStop
        // removes all three registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver,
                new IntentFilter("com.dranelia.articlesreader.RELOAD_ALL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver,
                new IntentFilter("com.dranelia.articlesreader.PAGER_ADAPTER_DOWNLOAD_MORE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver,
                new IntentFilter("com.dranelia.articlesreader.DOWNLOAD_MORE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pagerAdapter.unregisterReceiver();
    }

    @Override
    public void onLoadStarted() {
        if (pager != null) {
            pager.setPagingEnabled(false);
        }
    }

    @Override
    public void onRefreshDone() {
        if (pager != null) {
            pager.setPagingEnabled(true);
        }
    }

    @Override
    public boolean canOpenArticles() {
        return pager != null && pager.isPagingEnabled();
    }

    /**
     * Every received broadcast ends the load by re-enabling paging. Only a
     * PAGER_ADAPTER_DOWNLOAD_MORE with result true also reloads the adapter, and result defaults
     * to false when it is missing.
     */
    public class ReloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean result = intent.getBooleanExtra("result", false);

            if (intent.getAction().equals("com.dranelia.articlesreader.PAGER_ADAPTER_DOWNLOAD_MORE")) {
                if (result) {
                    refreshPagerAdapter();
                }
            }
            onRefreshDone();
        }
    }
}
