package com.dranelia.articlesreader.article;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dranelia.articlesreader.adapter.ArticleListAdapter;
import com.dranelia.articlesreader.adapter.ArticlePagerAdapter;
import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.network.DownloadArticlesListService;
import com.dranelia.articlesreader.prefs.ReadSettings;
import com.dranelia.cdrdiit.R;

/**
 * Shows the article list for the current server, starts list downloads through
 * DownloadArticlesListService and reacts to their local broadcasts. The host activity must
 * implement both ArticlesHost and ArticleSelectionListener, because getActivity() is cast to them
 * without a check.
 */
public class ArticlesListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ArticlePagerAdapter.Attachable, ArticleListAdapter.ArticleListener
{
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView articlesList;
    private ArticleListAdapter adapter;
    private View rootView;
    private ReaderApp app;
    private String server;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();

    private int textColor;

    public ArticlesListFragment()
    {
    }

    private void setupSwipeRefresh()
    {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The reloading flag for the server means a load is already running, so the spinner is
        // restored after a configuration change. The post defers the call until the layout is
        // attached; before that, setRefreshing(true) may draw no spinner.
        if(app.isReloading(server))
            refreshLayout.post(new Runnable()
            {
                @Override
                public void run() {refreshLayout.setRefreshing(app.isReloading(server));}
            }); // start indefinite progress immediately
        else
            refreshLayout.setRefreshing(false);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_layout_01, R.color.swipe_refresh_layout_02);
    }

    private void setupArticleList()
    {
        adapter = new ArticleListAdapter(((ReaderApp)getActivity().getApplication()).getCurrentServerName(), getActivity(), this,textColor);
        articlesList.setAdapter(adapter);
    }

    private void notifyHostLoaded()
    {
        FragmentActivity activity = getActivity();
        if(activity != null) ((ArticlesHost) activity).onArticlesReady();
    }

    private void showProgressFooter(){
        adapter.setFooterState(ArticleListAdapter.FooterState.PROGRESS, true);
    }

    private void showButtonFooter(){
        adapter.setFooterState(ArticleListAdapter.FooterState.BUTTON, true);
    }

    /**
     * Ignores indices past the loaded items, such as a footer position, so the host is never asked
     * to open a nonexistent article.
     */
    private void openArticle(int i)
    {
        if(((ArticlesHost)getActivity()).canOpenArticles())
            if(i < app.getCurrentArticles().getArticles().size())
                ((ArticleSelectionListener)getActivity()).onArticleSelected(i);
    }

    /**
     * The adapter is rebound only when the text color really changes; the background is always
     * reset.
     */
    private void applyReadMode(Context context)
    {
        int mode = ReadSettings.getReadMode(context);

        int oldColor = textColor;
        textColor = ReadSettings.textColorForMode(mode);

        articlesList.setBackgroundColor(ReadSettings.backgroundColorForMode(mode));

        if(textColor != oldColor)
        {
            adapter.setTextColor(textColor);
            adapter.notifyDataSetChanged();
        }
    }

    public static ArticlesListFragment newInstance()
    {
        ArticlesListFragment f = new ArticlesListFragment();
        f.setArguments(new Bundle());
        return f;
    }

    /**
     * Starts a download only while the server is neither loading more nor reloading, so
     * repeated footer clicks cannot queue a second request. The loading-more flag is set before the
     * service starts, and the receiver later swaps the progress footer back to a button.
     */
    private void loadMore(int count)
    {
        if(!app.isLoadingMore(server) && !app.isReloading(server))
        {
            app.setLoadingMore(server, true);
            showProgressFooter();
            ((ArticlesHost)getActivity()).onLoadStarted();
            getActivity().startService(DownloadArticlesListService.createIntent(getActivity(), "com.dranelia.articlesreader.DOWNLOAD_MORE", server, count, false));
        }
    }

    // create UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        app = (ReaderApp) getActivity().getApplication();
        server = app.getCurrentServerName();

        rootView = inflater.inflate(R.layout.fragment_articles_list, container, false);
        articlesList = (RecyclerView) rootView.findViewById(R.id.articles_list);
        articlesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        setupArticleList();
        applyReadMode(getActivity());

        return rootView;
    }

    @Override
    public void onRefresh()
    {
        // Full reload follows the same guard as loadMore. The spinner is stopped only when no load
        // is running; a running load keeps it spinning until its RELOAD_ALL broadcast arrives.
        if(!app.isReloading(server) && !app.isLoadingMore(server))
        {
            app.setReloading(server, true);
            adapter.setFooterState(ArticleListAdapter.FooterState.NOTHING, true);
            ((ArticlesHost)getActivity()).onLoadStarted();
            getActivity().startService(DownloadArticlesListService.createIntent
                    (getActivity(), "com.dranelia.articlesreader.RELOAD_ALL", server, 2, true));
        }
        else if(!app.isReloading(server)) refreshLayout.setRefreshing(false);
    }

    @Override
    public void attach(Context context)
    {
        applyReadMode(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_save_or_delete_article).setVisible(false);
        menu.findItem(R.id.action_articles_list).setVisible(false);
    }

    @Override
    public void onArticleSelected(int index) {openArticle(index);}

    @Override
    public void onMoreRequested() {loadMore(1);}

    @Override
    public void onResume()
    {
        super.onResume();

        // Refresh and footer setup happen here rather than in onCreateView so that state is
        // resynced with the app's server flags each time the fragment resumes.
        setupSwipeRefresh();

        // A server loading more shows the progress footer. A server that is neither loading more
        // nor reloading shows the button footer, and its items are reset.
        if(app.isLoadingMore(server)) showProgressFooter();
        else if(!app.isReloading(server))
        {
            adapter.setFooterState(ArticleListAdapter.FooterState.BUTTON, false);
            adapter.resetItems();
        }

        applyReadMode(getActivity());
        // An empty list triggers the first page load automatically. The value 2 is passed through
        // as the service's count argument.
        if (app.getCurrentArticles().getArticles().size() == 0)
            loadMore(2); // start loading if nothing is loaded yet

        // broadcast receivers
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // One receiver serves all three actions. A single unregisterReceiver call in onPause() removes
        // it from every filter.
        IntentFilter f1 = new IntentFilter("com.dranelia.articlesreader.RELOAD_ALL");
        IntentFilter f2 = new IntentFilter("com.dranelia.articlesreader.PAGER_ADAPTER_DOWNLOAD_MORE");
        IntentFilter f3 = new IntentFilter("com.dranelia.articlesreader.DOWNLOAD_MORE");
        broadcastManager.registerReceiver(downloadReceiver, f1);
        broadcastManager.registerReceiver(downloadReceiver, f2);
        broadcastManager.registerReceiver(downloadReceiver, f3);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void setMenuVisibility(boolean visible)
    {
        super.setMenuVisibility(visible);
        FragmentActivity activity = getActivity();
        // The pager calls this with true when the list becomes its current page.
        if(visible && activity!=null) ((ArticlesHost)activity).onBecameVisible();
    }

    private class DownloadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String serverName = intent.getStringExtra("server");
            // Broadcasts for another server are dropped, so switching servers mid-download leaves
            // this list untouched.
            if (serverName == null || !serverName.equals(server)) return;

            boolean success = intent.getBooleanExtra("result", false);
            String action = intent.getAction();

            if (action.equals("com.dranelia.articlesreader.RELOAD_ALL"))
            {
                refreshLayout.setRefreshing(false);
                adapter.setFooterState(ArticleListAdapter.FooterState.BUTTON, true);
                if (success) adapter.resetItems();
            } else if (action.equals("com.dranelia.articlesreader.DOWNLOAD_MORE") || action.equals("com.dranelia.articlesreader.PAGER_ADAPTER_DOWNLOAD_MORE"))
            {
                if (success)
                {
                    // The count extra is handed to appendArticles. It defaults to 0 when the extra
                    // is missing.
                    int last = intent.getIntExtra("count", 0);
                    adapter.appendArticles(last); // insert articles into adapter
                }
                showButtonFooter();
            }

            if(success) notifyHostLoaded();
            else Toast.makeText(getActivity(), getString(R.string.error_loading_articles), Toast.LENGTH_LONG).show();
        }
    }

    // this interface lets open articles for the ArticlesActivity host
    public interface ArticleSelectionListener
    {
        public void onArticleSelected(int index);
    }

    public interface ArticlesHost
    {
        public void onLoadStarted();
        public void onArticlesReady();
        public void onBecameVisible();
        public boolean canOpenArticles();
        public void onRefreshDone();
    }
}
