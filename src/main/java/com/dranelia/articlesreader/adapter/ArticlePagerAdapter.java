/*
 * Pages through one server's articles, with the articles list as page 0 and article i at page i +
 * 1, so the count is articleCount + 1. articleCount starts at 0 and changes only through
 * setArticleCount or refreshArticles, so until then only the list page exists. Building the page
 * for the last loaded article starts a download of more. The local broadcast receiver registered
 * here refreshes the count when that download reports success.
 */
package com.dranelia.articlesreader.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;

import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.article.ArticleFragment;
import com.dranelia.articlesreader.article.ArticlesListFragment;
import com.dranelia.articlesreader.network.DownloadArticlesListService;

public class ArticlePagerAdapter extends FragmentStatePagerAdapter {
    private final ArticlesListFragment.ArticlesHost host;
    private final Context context;
    private final ReaderApp app;
    private DownloadResultReceiver receiver = new DownloadResultReceiver();
    private final String serverName;
    private int articleCount;

    public ArticlePagerAdapter(Context context, ArticlesListFragment.ArticlesHost host, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.app = (ReaderApp) context.getApplicationContext();
        this.context = context;
        this.host = host;

        // Fixed at construction; later switches of the app's current server do not reach this
        // adapter.
        serverName = app.getCurrentServerName();
        articleCount = 0;

        IntentFilter filter = new IntentFilter("com.dranelia.articlesreader.PAGER_ADAPTER_DOWNLOAD_MORE");
        // The receiver stays registered until the activity, when it is destroyed, calls
        // unregisterReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * True when position is the last index of this adapter's server's article list, e.g. position
     * 9 of 10 articles.
     */
    private boolean isLastPage(int position) {
        return (position + 1) >= app.getArticles(serverName).getArticles().size();
    }

    @Override
    public int getItemPosition(Object object) {
        // With no article pages, any page other than the list is reported as gone so the pager
        // drops it; the list page falls through and is kept.
        if (getCount() <= 1 && !(object instanceof ArticlesListFragment)) {
            return POSITION_NONE;
        }

        if (object instanceof Attachable) {
            ((Attachable) object).attach(context);
        }
        return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return ArticlesListFragment.newInstance();
        }
        else {
            // Page p shows article p - 1. With 5 articles, building page 5 shows index 4, the last
            // one. If no load is running for this server, the flag is set before the service
            // starts, so later pages cannot start a second download.
            if (isLastPage(position - 1) && !app.isLoadingMore(serverName)) {
                app.setLoadingMore(serverName, true);
                context.startService(DownloadArticlesListService.createIntent(context,
                        "com.dranelia.articlesreader.PAGER_ADAPTER_DOWNLOAD_MORE", serverName, 1, false));
            }

            return ArticleFragment.newInstance(app.getArticles(serverName).getArticleIdAt(position - 1),
                    position - 1,
                    false);
        }
    }

    @Override
    public int getCount() {
        return articleCount + 1;
    }

    public void setArticleCount(int articleCount) {
        this.articleCount = articleCount;
    }

    public void refreshArticles() {
        // Reads the count from the collection as it is now and tells the host. Callers must still
        // call notifyDataSetChanged, as the receiver does.
        articleCount = app.getArticles(serverName).getArticles().size();
        host.onRefreshDone();
    }

    public interface Attachable {

        void attach(Context context);
    }

    private class DownloadResultReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing result extra counts as failure and leaves the count and pages unchanged.
            if (intent.getBooleanExtra("result", false)) {
                refreshArticles();
                notifyDataSetChanged();
            }
        }

    }
}
