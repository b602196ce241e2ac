/*
 * Holds one server's settings and mutable state behind ServerSettings. The settings are fixed
 * resource ids from the subclass constructor. The state is the article collection, list source,
 * page count, saved-article nids and the loadingMore, reloading and downloading flags. Subclasses
 * only supply resources and the discussion path. reset starts a fresh collection and counters,
 * while the saved-article map lasts for the object's whole life and changes only through
 * loadSavedArticles and the add and remove calls.
 */
package com.dranelia.articlesreader.config;

import android.content.Context;
import android.util.Log;

import com.dranelia.articlesreader.content.ArticleCollection;

import java.io.File;
import java.util.HashMap;

public abstract class ServerConfig implements ServerSettings {

    /**
     * Replaced with a new, empty collection by each reset, so a reference taken before a reset no
     * longer sees later additions.
     */
    private ArticleCollection articles = null;
    /**
     * Kept as Integer so getListSource can tell a never-set value (null) from a stored one.
     */
    private Integer listSource = null;
    private boolean loadingMore;
    private boolean reloading;
    private boolean downloading;
    /**
     * Count of list pages added so far; ArticleSync uses it as the index of the next page to
     * request.
     */
    private int loadedPages;

    private final Context context;
    private final String serverName;
    private final Class<?> activityClass;
    private final int themeRes;
    private final int dialogThemeRes;
    private final int primaryColor;
    private final int primaryColorDark;
    private HashMap<Integer, Object> savedArticles;
    private final int titleRes;
    private final int serverTitleRes;
    private final int iconRes;
    private final int actionIconRes;
    private final int saveIconRes;
    private final int deleteIconRes;
    private final int trackerXmlRes;

    /**
     * Each int is an Android resource id stored as is; arguments are positional, so two swapped
     * ints still compile but show the wrong resource.
     */
    public ServerConfig(
            Context context,
            Class<?> activityClass,
            String serverName,
            int themeRes,
            int dialogThemeRes,
            int primaryColor,
            int primaryColorDark,
            int titleRes,
            int iconRes,
            int serverTitleRes,
            int actionIconRes,
            int saveIconRes,
            int deleteIconRes,
            int trackerXmlRes) {
        this.context = context;
        this.activityClass = activityClass;
        this.serverName = serverName;
        this.themeRes = themeRes;
        this.dialogThemeRes = dialogThemeRes;
        this.primaryColor = primaryColor;
        this.primaryColorDark = primaryColorDark;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.serverTitleRes = serverTitleRes;
        this.saveIconRes = saveIconRes;
        this.deleteIconRes = deleteIconRes;
        this.actionIconRes = actionIconRes;
        this.trackerXmlRes = trackerXmlRes;
        // The saved-article map is created once and never replaced by reset, so known saved
        // articles outlive a reset of the collection.
        savedArticles = new HashMap<>();
        reset();
    }

    /**
     * Replaces the article collection and clears loadingMore, loadedPages and downloading, and puts
     * the list source back to 2; reloading and the saved-article map stay as they were.
     */
    public void reset() {
        articles = new ArticleCollection();
        loadingMore = false;
        loadedPages = 0;
        listSource = 2;
        downloading = false;
    }

    @Override
    public void setListSource(int source) {
        // No range check; ArticleSync stores 1 for a list read from disk and 2 for one fetched
        // from the network.
        this.listSource = source;
    }

    @Override
    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    @Override
    public void addSavedArticle(int nid) {
        // The map is used as a set of article nids; the value is always true.
        savedArticles.put(nid, true);
    }

    @Override
    public void setReloading(boolean reloading) {
        this.reloading = reloading;
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public ArticleCollection getArticles() {
        return articles;
    }

    @Override
    public void removeSavedArticle(int nid) {
        // Removing an nid that is not present does nothing.
        savedArticles.remove(nid);
    }

    @Override
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    @Override
    public boolean isReloading() {
        return reloading;
    }

    @Override
    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public int getListSource() {
        // Only reached if listSource was never set; the constructor's reset already stores 2, so
        // 1 is a fallback.
        if (listSource == null) {
            listSource = 1;
        }
        return listSource;
    }

    @Override
    public void incrementLoadedPages() {
        loadedPages++;
    }

    @Override
    public int getLoadedPages() {
        return loadedPages;
    }

    @Override
    public void resetLoadedPages() {
        // Clears only the page count; the collection keeps its articles.
        loadedPages = 0;
    }

    /**
     * Registers every article already saved for this server, by file name such as "cdr_3.article"
     * giving nid 3.
     */
    @Override
    public void loadSavedArticles() {
        File[] listFiles = context.getFilesDir().listFiles();
        for (File file : listFiles) {
            String fileName = file.getName();
            if (fileName.startsWith(serverName) && fileName.endsWith(".article")) {
                try {
                    // Stripping "<server>_" and ".article" turns "diit_42.article" into 42; a name
                    // with anything else left, such as "diit_42_old.article", throws
                    // NumberFormatException, which is logged at debug level and that file skipped.
                    int nid = Integer.parseInt(fileName
                            .replace(serverName + "_", "")
                            .replace(".article", ""));
                    savedArticles.put(nid, true);
                } catch (NumberFormatException e) {
                    Log.d(ServerConfig.class.getName(), e.toString());
                }
            }
        }
    }

    @Override
    public HashMap<Integer, Object> getSavedArticles() {
        // Returns the map itself, not a copy, so callers see and make live changes.
        return savedArticles;
    }

    @Override
    public int getDialogThemeRes() {
        return dialogThemeRes;
    }

    @Override
    public int getThemeRes() {
        return themeRes;
    }

    @Override
    public int getPrimaryColor() {
        return primaryColor;
    }

    @Override
    public int getPrimaryColorDark() {
        return primaryColorDark;
    }

    @Override
    public int getTitleRes() {
        return titleRes;
    }

    @Override
    public int getServerTitleRes() {
        return serverTitleRes;
    }

    @Override
    public int getActionIconRes() {
        return actionIconRes;
    }

    @Override
    public int getSaveIconRes() {
        return saveIconRes;
    }

    @Override
    public int getDeleteIconRes() {
        return deleteIconRes;
    }

    @Override
    public int getTrackerXmlRes() {
        return trackerXmlRes;
    }
}
