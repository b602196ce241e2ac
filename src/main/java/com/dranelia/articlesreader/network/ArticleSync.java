/*
 * Loads article lists, article details and thumbnails for a server, keeping per-server state
 * through ReaderApp. List pages come from a JSON API when the network is up and from
 * ArticleFileCache files otherwise. The list source (1 disk, 2 network) and the loaded-page count
 * decide whether a call starts from page 0 or continues. Each fetched list page and article is
 * also written to the file cache. Thumbnails pass through a memory cache, the file cache and the
 * network in an AsyncTask tied to its ImageView by a placeholder drawable.
 */
package com.dranelia.articlesreader.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dranelia.articlesreader.model.Article;
import com.dranelia.articlesreader.model.ArticlePair;
import com.dranelia.articlesreader.model.Section;
import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.storage.ArticleFileCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleSync {

    /**
     * Fills the article list.
     *
     * @param appContext context
     * @param pagesToLoad how many pages of article list to load
     * @param reset forcing reset of article collection
     * @return result of downloading
     */
    public static DownloadResult syncArticles(
            Context appContext, String server, int pagesToLoad, boolean reset) {

        DownloadResult downloadResult;
        int page = 0;
        int result = 0;
        boolean reloaded = false;

        ReaderApp app = (ReaderApp) appContext.getApplicationContext();
        if (ConnectivityUtil.isNetworkAvailable(appContext)) {
            // size holds the list source here, not a count.
            int size = app.getListSource(server);
            // user forced reload or the articles were loaded from local storage
            if (reset || size == 1) {
                // A disk-loaded list is refetched from page 0 with enough extra pages to cover it
                // at 10 articles per page; 25 articles and pagesToLoad 1 give 1 + 2 + 1, so 4
                // pages in all.
                if (!reset) {
                    int listSize = app.getArticles(server).getArticles().size();
                    pagesToLoad += listSize / 10;
                    if (listSize % 10 != 0) {
                        pagesToLoad += 1;
                    }
                    reloaded = true;
                }
            } else {
                // it isn't reset, continue loading articles
                page = app.getLoadedPages(server);
            }

            List<PageData> pages = new ArrayList<>();
            // All pages are fetched before anything in memory changes, so a failed page returns
            // false with the current list untouched, though pages fetched before it were already
            // written to disk by fetchPage.
            while (pagesToLoad > 0) {
                PageData pageData = fetchPage(app, server, page);
                if (pageData != null) {
                    pages.add(pageData);
                } else {
                    return new DownloadResult(false);
                }
                page++;
                pagesToLoad--;
            }

            if (reset || size == 1) {
                // Only now, with every page in hand, is the old list dropped, its files deleted
                // and the page count set to 0.
                clearArticles(app, server);
                page = 0;
                // Clearing deleted the list files that fetchPage saved, so each page is saved
                // again under its page number.
                for (int i = 0; i < pages.size(); i++) {
                    ArticleFileCache.saveArticleList(app, server, pages.get(i).rawJson, i);
                }
            }

            // When the call was neither a reset nor a disk reload, the pages are appended after
            // the existing articles; each page raises the loaded-page count by one.
            for (PageData pageData : pages) {
                app.getArticles(server).addArticles(pageData.articles);
                app.incrementLoadedPages(server);
                page++;
            }

            // A source of 2 marks the list as from the network, and 1 marks it as from disk.
            app.setListSource(server, 2);

            // reloaded is true only when a disk list was replaced without a reset, which the list
            // service turns into a full reload broadcast.
            downloadResult = new DownloadResult(true, reloaded);
        } else {

            // Offline, cached pages are read only when the list is empty or already came from
            // disk; a network list already in memory is kept and the call fails.
            if (app.getArticles(server).getArticles().size() == 0 || app.getListSource(server) == 1) {
                page = app.getLoadedPages(server);
                result = 1;
                // Reading stops at the first page that cannot be loaded; with pagesToLoad 0 the
                // loop never runs and the result counts as success.
                while (result == 1 && pagesToLoad > 0) {
                    result = ArticleFileCache.loadArticleList(app, server, page) ? 1 : 0;
                    page++;
                    pagesToLoad--;
                }
                app.setListSource(server, 1);

                downloadResult = new DownloadResult(result == 1, reloaded);
            } else {
                downloadResult = new DownloadResult(false);
            }
        }
        return downloadResult;
    }

    /**
     * Returns null when the request fails or the body is not a JSON array of objects; on success
     * the raw page is saved to disk under its page number before returning.
     */
    private static PageData fetchPage(ReaderApp application, String server, int page) {
        List<Article> articles = null;
        JSONArray rawJson = null;
        String url = buildListUrl(application, page);
        String rawResponse = HttpFetcher.fetchText(url);
        if (rawResponse != null) {
            try {
                rawJson = new JSONArray(rawResponse);
                articles = parseArticles(rawJson);
                ArticleFileCache.saveArticleList(application, server, rawJson, page);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        if (articles != null) {
            return new PageData(articles, rawJson);
        }
        return null;
    }

    /**
     * The system property articlesreader.server_url, a format that the server name fills, points
     * the app at another host; unset, the server is https://<server>.cz.
     */
    private static String serverUrl(String server) {
        return String.format(System.getProperty("articlesreader.server_url", "https://%s.cz"), server);
    }

    /**
     * The host comes from the current server, not from a parameter; page 2 ends in
     * "/api/1/article_list/2".
     */
    public static String buildListUrl(ReaderApp application, int page) {
        return serverUrl(application.getCurrentServerName())
                + "/api/1/article_list/" + page;
    }

    /**
     * The page index is the server's loaded-page count, which is the next page not yet added.
     */
    public static String buildCurrentListUrl(ReaderApp application, String server) {
        return serverUrl(application.getCurrentServerName()) + "/api/1/article_list/"
                + application.getLoadedPages(server);
    }

    public static String buildArticleUrl(String server, int articleNid) {
        return serverUrl(server) + "/api/1/article/" + articleNid;
    }

    /**
     * Keeps the server's order; any element that is not a JSON object throws JSONException.
     */
    public static List<Article> parseArticles(JSONArray jsonArray) throws JSONException {
        List<Article> articleList = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Article newArticle = new Article(obj);
            articleList.add(newArticle);
        }
        return articleList;
    }

    /**
     * Empties the in-memory list, deletes the server's list files and zeroes the page count; saved
     * articles and the list source are left as they are.
     */
    public static void clearArticles(ReaderApp application, String server) {
        application.getArticles(server).getArticles().clear();
        ArticleFileCache.deleteListFiles(application, server);
        application.resetLoadedPages(server);
    }

    /**
     * Tries the file cache first and the network only when nothing is cached, saving a fetched
     * article to disk before its section is parsed. Returns null when the article is not cached
     * and the network is down or the request fails; a malformed response throws JSONException
     * before anything is saved.
     */
    public static ArticlePair fetchArticle(ReaderApp application, String serverString, int articleNid)
            throws JSONException {
        ArticlePair articlePair = null;
        JSONObject json = ArticleFileCache.loadArticle(application, serverString, articleNid);

        if (json == null && ConnectivityUtil.isNetworkAvailable(application)) {
            String rawResponse = HttpFetcher.fetchText(ArticleSync.buildArticleUrl(serverString, articleNid));

            if (rawResponse == null) {
                return articlePair;
            }
            json = new JSONObject(rawResponse);
            ArticleFileCache.saveArticle(application, serverString, json, articleNid);
        }

        if (json != null) {
            Section section = new Section(json);
            articlePair = new ArticlePair(json, section);
        }

        return articlePair;
    }

    /**
     * Like syncArticles, but it adds each page as it arrives, so a failure partway leaves the
     * pages already added in memory. Online, a disk list is cleared at once and refetched with
     * enough pages to cover it at 10 per page; offline, cached pages are read from the loaded-page
     * count on. Returns false offline when a network list is already in memory.
     */
    public static boolean downloadArticles(Context appContext, String server, int pagesCount) {

        boolean success = false;
        int page;

        ReaderApp application = (ReaderApp) appContext.getApplicationContext();
        if (ConnectivityUtil.isNetworkAvailable(appContext)) {
            int size = application.getListSource(server);
            if (size == 1) {
                int listSize = application.getArticles(server).getArticles().size();
                pagesCount += listSize / 10;
                if (listSize % 10 != 0) {
                    ++pagesCount;
                }

                clearArticles(application, server);
                success = true;
            } else {
                success = true; // success initialized to true for first while iteration
            }

            // Each pass asks for the page at the server's loaded page count, which
            // incrementLoadedPages is expected to move forward.
            while (pagesCount > 0) {
                if (success) {
                    success = saveArticleList(application, server, buildCurrentListUrl(application, server));
                } else {
                    success = false;
                    break;
                }
                --pagesCount;
            }

            application.setListSource(server, 2);

        } else {
            if (application.getArticles(server).getArticles().size() == 0 || application.getListSource(server) == 1) {
                page = application.getLoadedPages(server);
                success = true; // success initialized to true for first while iteration
                // Each pass reads the next cached page and stops at the first one missing.
                for (int i = 0; success && pagesCount - i > 0; ++page, ++i) {
                    success = ArticleFileCache.loadArticleList(application, server, page);
                }

                application.setListSource(server, 1);
            }
        }
        return success;
    }

    /**
     * Download the rest of the article texts and sections.
     *
     * @param application application
     * @param articlePosition position of article
     * @param pagesCount number of articles to download
     * @return false if an article's details are unavailable
     */
    public static boolean downloadArticleDetails(ReaderApp application, int articlePosition, int pagesCount) {
        String server = application.getCurrentServerName();

        ArrayList<Article> articles = application.getCurrentArticles().getArticles();

        for (int i = 0; i < pagesCount; i++) {
            if (articlePosition > articles.size() - 1) {
                downloadArticles(application, server, 1);
                // That fetch may fail or add nothing, and then the article is unavailable.
                if (articlePosition > articles.size() - 1) {
                    return false;
                }
            }

            ArticlePair articlePair;
            try {
                int articleNid = articles.get(articlePosition).getNid();
                articlePair = fetchArticle(application, server, articleNid);

                if (articlePair != null) {
                    application.getCurrentArticles().putDetails(articlePair.getJson(), articlePair.getSection(), articleNid);
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            articlePosition++;
        }
        return true;
    }

    /**
     * Fetches one list page, appends its articles, saves the raw JSON and advances the page count;
     * a failed request or bad JSON gives false with nothing changed.
     */
    private static boolean saveArticleList(ReaderApp application, String server, String url) {
        String response = HttpFetcher.fetchText(url);
        JSONArray jsonData = null;
        List<Article> articles = null;

        if (response == null) {
            return false;
        }

        // readStream adds a newline per line, so only a body with no lines comes back empty; that
        // counts as success with nothing added or counted.
        if (response.length() <= 0) {
            return true;
        }

        try {
            jsonData = new JSONArray(response);
            articles = parseArticles(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        if (articles != null) {
            application.getArticles(server).addArticles(articles);
            // Saved under the page number before incrementLoadedPages changes it.
            ArticleFileCache.saveArticleList(application, server, jsonData, application.getLoadedPages(server));
            application.incrementLoadedPages(server);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads one article's thumbnail off the main thread from the memory cache, then the file
     * cache, then the URL, storing what it finds in the caches it missed. onPostExecute sets the
     * bitmap only if the view still shows this task's placeholder.
     */
    public static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private final String url;
        private final int position;
        private final String cacheKey;
        private final ReaderApp app;
        private final List<Article> articles;
        private WeakReference<ImageView> imageViewRef;

        public ImageLoadTask(ImageView imageView, int position, String cacheKey, ReaderApp app, String url,
                List<Article> articles) {
            imageViewRef = new WeakReference<>(imageView);
            this.url = url;
            this.position = position;
            this.cacheKey = cacheKey;
            this.app = app;
            this.articles = articles;
        }

        /**
         * Returns null when the connection or read fails, or when BitmapFactory cannot decode the
         * data.
         */
        public static Bitmap downloadBitmap(String url) {
            Bitmap bitmap = null;

            try {
                URL imgUrl = new URL(url);
                URLConnection connection = imgUrl.openConnection();
                InputStream stream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        /**
         * For example, key "cdr" and nid 42 give "cdr42".
         */
        private String cacheKeyFor(int articleNid) {
            return cacheKey + String.valueOf(articleNid);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // load from cache or file cache
            Article article = articles.get(position);
            Bitmap bitmap = app.getBitmapCache().getBitmap(cacheKeyFor(article.getNid()));

            if (bitmap == null) {
                bitmap = ArticleFileCache.loadThumbnail(app, cacheKey, article.getNid());

                if (bitmap == null) {
                    // thumbnail is not in disk cache, download
                    bitmap = downloadBitmap(url);
                    if (bitmap != null) {
                        ArticleFileCache.saveThumbnail(app, cacheKey, bitmap, article.getNid());
                    }
                }

                if (bitmap != null) {
                    // save to cache
                    app.getBitmapCache().putBitmap(cacheKeyFor(article.getNid()), bitmap);
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task passes null on, which clears the image only if the view still
            // points at this task.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewRef != null) {
                ImageView imageView = imageViewRef.get();
                // If the view was collected, getImageTask gets null and the check fails, so
                // nothing is set; a view reused for another load points at a newer task and is
                // likewise left alone.
                ImageLoadTask task = getImageTask(imageView);

                if (this == task) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * A transparent placeholder that lets an ImageView find the task loading into it; the weak
     * reference does not keep a finished task alive.
     */
    private static class AsyncDrawable extends ColorDrawable {

        private final WeakReference<ImageLoadTask> taskRef;

        public AsyncDrawable(ImageLoadTask task) {
            super(Color.TRANSPARENT);
            taskRef = new WeakReference<>(task);
        }

        public ImageLoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Returns false when the view is already loading the same URL; a task for another URL is
     * cancelled with interruption, and true lets a new one start.
     */
    private static boolean shouldStartImageLoad(String url, ImageView imageView) {
        ImageLoadTask loadTask = getImageTask(imageView);

        if (loadTask != null) {
            String taskUrl = loadTask.url;
            if (taskUrl == null || !taskUrl.equals(url)) {
                loadTask.cancel(true);
            } else {
                return false;
            }
        }

        return true;
    }

    private static ImageLoadTask getImageTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * The placeholder is set before execute so that onPostExecute finds this task on the view; a
     * position outside articles throws.
     */
    public static void loadImage(ImageView imageView, int position, String cacheKey, ReaderApp app, List<Article> articles) {
        String url = articles.get(position).getThumbnailUrl();
        if (shouldStartImageLoad(url, imageView)) {
            ImageLoadTask task = new ImageLoadTask(imageView, position, cacheKey, app, url, articles);
            AsyncDrawable asyncDrawable = new AsyncDrawable(task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * One fetched list page, holding the parsed articles and the raw JSON, which is kept so the
     * page can be saved again after clearing.
     */
    private static class PageData {

        public final List<Article> articles;
        public final JSONArray rawJson;

        private PageData(List<Article> articles, JSONArray rawJson) {
            this.articles = articles;
            this.rawJson = rawJson;
        }
    }
}
