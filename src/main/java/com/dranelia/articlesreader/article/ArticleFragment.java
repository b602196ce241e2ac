/*
 * Shows one article's details in a WebView inside a pager page, looking for them first in the
 * in-memory collection, then in a saved file read on a background task, then through the download
 * service. The download's result comes back as a local broadcast, caught by a receiver that is
 * registered for each view. Once details are present, showArticle builds the HTML page, fills the
 * chapter spinner once and, if the page is visible, hands the details to the activity through
 * Host. A screen-view hit needs both the visibility flag from setMenuVisibility and the WebView's
 * page-finished flag, whichever comes last. Save and delete go through the activity's task
 * fragment, whose callbacks refresh the save/delete menu item.
 */
package com.dranelia.articlesreader.article;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranelia.articlesreader.model.Article;
import com.dranelia.articlesreader.model.Section;
import com.dranelia.articlesreader.activity.BaseToolbarActivity;
import com.dranelia.articlesreader.activity.ChaptersPagerActivity;
import com.dranelia.articlesreader.adapter.ArticleListPagerAdapter;
import com.dranelia.articlesreader.adapter.ArticlePagerAdapter;
import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.content.ArticleCollection;
import com.dranelia.articlesreader.content.ArticleHtml;
import com.dranelia.articlesreader.network.DownloadArticleService;
import com.dranelia.articlesreader.prefs.ReadSettings;
import com.dranelia.articlesreader.storage.ArticleStorage;
import com.dranelia.cdrdiit.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import org.json.JSONException;

/**
 * A fragment representing a single Article detail screen.
 */
public class ArticleFragment extends Fragment implements ArticlePagerAdapter.Attachable, ArticleTaskFragment.TaskCallbacks {

	/**
	 * Set to the activity in onCreateView; notifyHostVisibility also sets it when it is still
	 * null, because setMenuVisibility can run with an activity attached before onCreateView.
	 */
	private Host host;
	
	/**
	 * If true navigate between chapters in view pager when possible, otherwise open ChaptersPagerActivity
	 */
	private boolean navigateChapterInPager = false;

	private ReaderApp app;
	/**
	 * The current server's in-memory collection, the first place loadArticle looks before the
	 * saved file or the network.
	 */
	private ArticleCollection articleStore;
	/**
	 * Name of current server
	 */
	private String sourceName;
	/**
	 * Article id
	 */
	private int articleNid;
	
	private WebView webView;

	private Spinner chaptersSpinner;

	/**
	 * Null until onCreateOptionsMenu runs; updateSaveMenu dereferences it, so the save and delete
	 * callbacks depend on the menu having been created.
	 */
	private MenuItem saveMenuItem;

	private LinearLayout contentView;

	private LinearLayout progressView;
	
	/**
	 * Read mode applied in the last applyTheme().
	 */
	private int appliedReadMode;

	private RelativeLayout fragmentLayout;

	/**
	 * Null until loaded. The AsyncTask writes it on a background thread and reads it in
	 * onPostExecute; sendTracking and pushArticleToHost do nothing while it is null.
	 */
	private Section article;

	/**
	 * Combined with pageLoaded in trackWhenReady; each flag is set by a different callback.
	 */
	private boolean visibleToUser = false;

	private boolean pageLoaded = false;

	/**
	 * The fragment argument representing the article ID that this fragment
	 * represents.
	 */
	public static final String ARG_ARTICLE_NID = "article_nid";
	public static final String ARG_ARTICLE_POSITION = "article_position";
	public static final String ARG_NAVIGATE_CHAPTER_IN_PAGER = "navigate_chapter_in_pager";

	/**
	 * Implemented by the hosting activity, which is cast to it. onVisibilityChanged may receive a
	 * null article when the page becomes visible before loading ends.
	 */
	public interface Host {

		void onArticleLoaded(Section article, int nid);

		void onVisibilityChanged(boolean visibleToUser, Section article, int nid);

	}

	/**
	 * Picks the zoom API by platform level, so the same stored text size affects both old and new
	 * WebViews.
	 */
	private void applyTextZoom() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			WebSettings settings = webView.getSettings();
			// From Ice Cream Sandwich on, the text size is used as a text zoom percentage.
			settings.setTextZoom(app.getTextSize());
		} else {
			webView.getSettings().setDefaultFontSize(textSizeFor(app.getTextSize()));
		}
	}

	/**
	 * The result is truncated, so 90 gives 12 rather than 12.6.
	 */
	private static int textSizeFor(int textSize) {
		// Maps the text size to a font size for older WebViews, for example 100 gives 14.
		return (int) (0.14 * textSize);
	}
	
	/**
	 * The progress view stays up until showArticle runs. That happens directly, from the
	 * background read, or from ArticleDownloadReceiver after the service broadcasts success.
	 */
	private void loadArticle() {
		contentView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		article = articleStore.getDetails(articleNid);		
		if (article == null) {
			// Article detail is not in memory cache.
			if (app.getServer(sourceName).getSavedArticles().containsKey(articleNid)) {
				// The saved file is read off the main thread; the result is written to the article
				// field and then used in onPostExecute on the main thread.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							article = ArticleStorage.loadArticle(app, sourceName, articleNid);
						} catch (JSONException ex) {
							// A parse failure leaves article null, so onPostExecute falls back to
							// downloading.
							ex.printStackTrace();
						}
						return null;
					}
				
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (article != null) {
							showArticle(getActivity(), article);	
						} else {
							// Failure in loadArticle().
							getActivity().startService(downloadIntent(articleNid));
						}
					}
				}.execute();
			} else {
				// Article is not saved yet. Using network.
				getActivity().startService(downloadIntent(articleNid));	
			}
		} else {
			// Showing article from memory article collection.
			showArticle(getActivity(), article);
		}
	}
	
	/**
	 * Set current article details as shared details in host.
	 */
	private void pushArticleToHost() {
		// Callers make sure host is set first: showArticle checks it, and setMenuVisibility calls
		// notifyHostVisibility, which assigns it, just before.
		if (article != null) {
			host.onArticleLoaded(article, articleNid);
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setupWebView(View rootView) {
		webView = (WebView) rootView.findViewById(R.id.article_webview);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NORMAL);
			// Density relative to 160 dpi, for example 320 dpi gives scale 2.0 and a default font
			// size of 24.
			float scale = getResources().getDisplayMetrics().densityDpi / 160.0f;
			webView.getSettings().setDefaultFontSize((int) (12 * scale));
		} else {
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NORMAL);
		}

		webView.getSettings().setJavaScriptEnabled(true);
		// Link navigation goes to ArticleWebViewClient, which opens links in other apps instead of
		// in this view.
		webView.setWebViewClient(new ArticleWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());

		// Nastaveni, ktery optimalizuje vzhled stranky pro mobilni telefony
		webView.setPadding(0, 0, 0, 0);
		webView.setInitialScale(100);
		webView.getSettings().setMinimumFontSize(1);
	}
	
	/**
	 * Linear scan that returns the first index whose nid matches, or -1. For example, nids 10, 12,
	 * 15 and nid 12 give 1.
	 */
	public static int indexOfChapter(List<Section.Chapter> chapters, int nid) {
		for (int i = 0; i < chapters.size(); i++) {
			if (chapters.get(i).getNid() == nid) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Restyles and reloads only when the stored mode differs from appliedReadMode. That field
	 * starts at 0, so the first call does this only when the stored mode is not 0.
	 */
	private void applyTheme(Context context) {
		int readMode = ReadSettings.getReadMode(context);
		if (readMode != appliedReadMode) {
			int background = ReadSettings.backgroundColorForMode(readMode);
			int textColor = ReadSettings.textColorForMode(readMode);
			fragmentLayout.setBackgroundColor(background);
			webView.setBackgroundColor(background);
			TextView progressTextView = (TextView) progressView.findViewById(R.id.article_progress_view_text);
			progressTextView.setTextColor(textColor);
			// An adapter exists only after setupChapterSpinner has run for an article with
			// chapters.
			if (chaptersSpinner.getAdapter() != null) {
				ChapterAdapter adapter = (ChapterAdapter) chaptersSpinner.getAdapter();
				adapter.setTextColor(textColor);
				adapter.notifyDataSetChanged();
			}
			// Runs the lookup and showArticle again, which rebuilds the WebView page.
			loadArticle();
		}
		// Recorded on every call, so the next call compares against the mode in force now.
		appliedReadMode = readMode;
	}

	/**
	 * ArrayAdapter fills title_view from each chapter's toString; getView sets the color again on
	 * each bind, so a changed color shows only after notifyDataSetChanged.
	 */
	private static class ChapterAdapter extends ArrayAdapter<Section.Chapter> {
		
		private int textColor;
		
		public ChapterAdapter(Context context, List<Section.Chapter> object, int textColor) {
			super(context, R.layout.chapter_spinner_row, R.id.title_view, object);
			this.textColor = textColor;
		}
		
		public void setTextColor(int textColor) {
			this.textColor = textColor;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView titleView = (TextView) view.findViewById(R.id.title_view);
			titleView.setTextColor(textColor);
			return view;
		}
		
	}
	
	/**
	 * The values go into the arguments Bundle, so the framework restores them when it recreates
	 * the fragment.
	 */
	public static ArticleFragment newInstance(int nid, int position, boolean navigateChapterInPager) {
		Bundle arguments = new Bundle();
		arguments.putInt(ArticleFragment.ARG_ARTICLE_NID, nid);
		arguments.putInt(ArticleFragment.ARG_ARTICLE_POSITION, position);
		arguments.putBoolean(ArticleFragment.ARG_NAVIGATE_CHAPTER_IN_PAGER, navigateChapterInPager);
		ArticleFragment fragment = new ArticleFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * initialPosition is this page's own chapter index. The first selection event and any reset
	 * deliver that chapter, whose nid equals articleNid, so they do nothing.
	 */
	private class ChapterSelectionListener implements AdapterView.OnItemSelectedListener {
		
		private final int initialPosition;
		
		public ChapterSelectionListener(int initialPosition) {
			super();
			this.initialPosition = initialPosition;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			Section.Chapter chapter = (Section.Chapter) chaptersSpinner.getItemAtPosition(position);
			if (chapter.getNid() != articleNid) {
				// The pager is tried first; when the activity's filter rejects the nid, the
				// chapter opens in ChaptersPagerActivity.
				if (navigateChapterInPager) {
					if (!showChapterInPager(chapter.getNid())) {
						openChapter(chapter.getNid());
					}
				} else {
					openChapter(chapter.getNid());
				}
				// Puts the spinner back on this page's chapter after navigating away. The event
				// this fires carries the page's own nid and is ignored.
				chaptersSpinner.setSelection(initialPosition);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}
	
	/**
	 * article must be non-null here, because its title and content are read directly after the
	 * host check.
	 */
	private void showArticle(Context context, Section article) {
		if (visibleToUser && article != null && host != null) {
			pushArticleToHost();
		}
		contentView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
		String title = article.getTitle();
		String perex = "";
		// The perex comes from this article's row in the server's list, found by nid because a
		// chapter page's position is its index in the chapter list; without that row it stays empty.
		for (Article listArticle : app.getArticles(sourceName).getArticles()) {
			if (listArticle.getNid() == articleNid) {
				perex = listArticle.getPerex();
			}
		}
		String previewUrl = article.getPreviewUrl();
		String content = article.getContent();
		String baseUrl = "http://" + sourceName + ".cz";
		String articleUrl = baseUrl + article.getArticleUrl();
		String diskusePath = app.getServer(sourceName).buildDiskusePath(articleUrl);
		String date = article.getDateText(context);
		String html = ArticleHtml.buildArticlePage(context, diskusePath, previewUrl, content, title, perex, date);
		// The base URL lets relative links and resources in the built page resolve against the
		// site.
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
		setupChapterSpinner(context, article);
	}

	/**
	 * Hears only this nid's action. On success it reads the details from
	 * app.getArticles(sourceName); a false or missing result leaves the progress view showing.
	 */
	private class ArticleDownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = intent.getBooleanExtra("result", false);
			if (success) {
                article = app.getArticles(sourceName).getDetails(articleNid);
                showArticle(context, article);
			}

		}

	}

	/**
	 * Runs once for each view, because the adapter check skips later calls, and only for articles
	 * that have chapters.
	 */
	private void setupChapterSpinner(Context context, Section article) {
		if (chaptersSpinner.getAdapter() == null && article.getChapters() != null) {
			chaptersSpinner
					.setAdapter(new ChapterAdapter(context, article.getChapters(), ReadSettings.textColorForMode(ReadSettings.getReadMode(context))));
			int selectedIndex = indexOfChapter(article.getChapters(), articleNid);
			chaptersSpinner.setSelection(selectedIndex);
			chaptersSpinner.setOnItemSelectedListener(new ChapterSelectionListener(selectedIndex));
			chaptersSpinner.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The action extra names the broadcast the service's result must use to reach this fragment's
	 * receiver.
	 */
	private Intent downloadIntent(int nid) {
		Intent downloadService = new Intent(getActivity(), DownloadArticleService.class);
		downloadService.putExtra("server", sourceName);
		downloadService.putExtra("article_nid", nid);
		downloadService.putExtra("action", downloadAction(nid));
		return downloadService;
	}

	/**
	 * For example, nid 42 gives an action ending in DOWNLOAD_ARTICLE_42, so each fragment receives
	 * only its own article's result.
	 */
	private static String downloadAction(int nid) {
		return "com.dranelia.articlesreader.DOWNLOAD_ARTICLE_" + nid;
	}

	/**
	 * Sends this page's nid as article_nid and the chosen chapter as selected_chapter_nid.
	 */
	private void openChapter(int nid) {
		Intent intent = new Intent(getActivity(), ChaptersPagerActivity.class);
		intent.putExtra("article_nid", articleNid);
		intent.putExtra("selected_chapter_nid", nid);
		startActivity(intent);
	}
	
	/**
	 * Construct broadcast receiver for download articles.
	 */
	private ArticleDownloadReceiver resultReceiver = new ArticleDownloadReceiver();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_article, container, false);
		host = (Host) getActivity();
		fragmentLayout = (RelativeLayout) root.findViewById(R.id.fragment_article_layout);
		// Check for fragment arguments containing the item this fragment
		// represents. 
		if (getArguments() != null) {
			navigateChapterInPager = getArguments().getBoolean(ARG_NAVIGATE_CHAPTER_IN_PAGER, false);
			// articleNid stays 0 when there are no arguments.
			articleNid = getArguments().getInt(ARG_ARTICLE_NID);
		}
		// Register broadcast for download articles.
		IntentFilter downloadBroadcastFilter = new IntentFilter(
				downloadAction(articleNid));
		// Registered before applyTheme, which may call loadArticle and start a download, so the
		// result broadcast already has a listener.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
				downloadBroadcastFilter);
		app = (ReaderApp) getActivity().getApplication();
		// Use in memory articles collection.
		articleStore = app.getCurrentArticles();
		// Read once; the fragment keeps this server even if the app's current server changes
		// later.
		sourceName = app.getCurrentServerName();
		// Setup WebView for displaying HTML.
		setupWebView(root);
		// These views must be found before applyTheme, because loadArticle toggles them and
		// applyTheme colors the progress text.
		progressView = (LinearLayout) root.findViewById(R.id.article_progress_view);
		contentView = (LinearLayout) root.findViewById(R.id.article_content_view);
		chaptersSpinner = (Spinner) root.findViewById(R.id.article_chapters_spinner);
		applyTextZoom();
		applyTheme(getActivity());
		return root;
	}
	
	private class ArticleWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link the page navigates to is sent to an external app with ACTION_VIEW;
			// returning true keeps the WebView from loading it. If no app handles the URL, the
			// exception is only logged.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// If the page is already visible, the screen view is sent now.
			pageLoaded = true;
			trackWhenReady();
		}

	}

	public ArticleFragment() {
	}

	@Override
	public void attach(Context context) {
		// Applies read-mode and text-size changes made while the page was off screen; it needs the
		// views from onCreateView.
		applyTheme(context);
		applyTextZoom();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		saveMenuItem = menu.findItem(R.id.action_save_or_delete_article);
		updateSaveMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.action_save_or_delete_article) {
			// Toggles by the saved-article map; the task fragment is created when needed, and the
			// result comes back through onSaveFinished or onDeleteFinished.
			if (ArticleStorage.isSaved(app, sourceName, articleNid)) {
				deleteArticle();
			} else {
				saveArticle();
			}
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Title and icons follow isSaved; the icon resources come from the current server's settings.
	 */
	void updateSaveMenu() {
		if (ArticleStorage.isSaved(app, sourceName, articleNid)) {
			saveMenuItem.setTitle(R.string.delete);
			saveMenuItem.setIcon(app.getServer(sourceName).getDeleteIconRes());
		} else {
			saveMenuItem.setTitle(R.string.save);
			saveMenuItem.setIcon(app.getServer(sourceName).getSaveIconRes());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing false only looks up an existing task fragment. Registering under this nid lets a
		// save or delete started earlier report back; onPause removes the registration.
		ArticleTaskFragment taskFragment = ((BaseToolbarActivity) getActivity())
				.getTaskFragment(false);
		if (taskFragment != null) {
			taskFragment.registerCallback(articleNid, this);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		ArticleTaskFragment taskFragment = ((BaseToolbarActivity) getActivity())
				.getTaskFragment(false);
		if (taskFragment != null) {
			taskFragment.unregisterCallback(articleNid);
		}
	}

	/**
	 * Serves as the page-visible signal. The activity check covers calls made before the fragment
	 * is attached.
	 */
	@Override
	public void setMenuVisibility(boolean isVisibleToUser) {
		super.setMenuVisibility(isVisibleToUser);
		this.visibleToUser = isVisibleToUser;
		if (getActivity() != null) {
			notifyHostVisibility(isVisibleToUser);
			pushArticleToHost();
		}
		trackWhenReady();
		
	}

	/**
	 * Called from both setMenuVisibility and onPageFinished, so the later of the two sends the
	 * hit; returning to a loaded page sends another.
	 */
	private void trackWhenReady() {
		if (visibleToUser && pageLoaded) {
		    sendTracking();
		}
	}

	/**
	 * The same hit, named by the article's URL, goes to a shared tracker and to the one for this
	 * server.
	 */
	private void sendTracking() {
		if (article != null) {
			// Send a screen view.
			Tracker testTracker = app.getTracker("_testTracker");
			Tracker siteTracker = app.getTracker(sourceName);

			String name = article.getArticleUrl();
			testTracker.setScreenName(name);
			siteTracker.setScreenName(name);
			testTracker.send(new HitBuilders.ScreenViewBuilder().build());
			siteTracker.send(new HitBuilders.ScreenViewBuilder().build());				
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Registered in onCreateView, so each view has its own registration.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
	}
	
	/**
	 * The activity must implement PositionFilter, or the cast throws ClassCastException.
	 */
	private boolean showChapterInPager(int nid) {
		ArticleListPagerAdapter.PositionFilter chapterFilter = (ArticleListPagerAdapter.PositionFilter) getActivity();
		return chapterFilter.accepts(nid);
	}


	private void notifyHostVisibility(boolean isVisibleToUser) {
		if (host == null) {
			host = (Host) getActivity();
		}
		// article may still be null if loading has not finished.
		host.onVisibilityChanged(isVisibleToUser, article, articleNid);
	}

	// Metody pro uchovani clanku.
	
	@Override
	public void onSaveStarted() {
		
	}

	@Override
	public void onSaveFinished(boolean success) {
		// Refreshed whatever the result, since isSaved reads the saved-article map that the task
		// changed or left alone.
		updateSaveMenu();
	}

	@Override
	public void onDeleteStarted() {
		
	}

	@Override
	public void onDeleteFinished(boolean success) {
		updateSaveMenu();
	}
	
	/**
	 * The task fragment runs the save and calls onSaveFinished on this fragment.
	 */
	private void saveArticle() {
		((BaseToolbarActivity) getActivity()).getTaskFragment(true)
				.saveArticle(this, app, sourceName, articleNid);
	}

	private void deleteArticle() {
		((BaseToolbarActivity) getActivity()).getTaskFragment(true)
				.deleteArticle(this, app, sourceName, articleNid);
	}
}
