/*
 * Declares what callers need from one server: resource ids for theme, colours, titles, icons and
 * tracker XML, the discussion path, and per-server state for list loading, page counting and saved
 * article nids.
 */
package com.dranelia.articlesreader.config;

import com.dranelia.articlesreader.content.ArticleCollection;

import java.util.HashMap;

public interface ServerSettings {

    /**
     * Builds the discussion path from the given article URL.
     */
    String buildDiskusePath(String articleUrl);

    /**
     * ServerConfig's reset stores 2; ArticleSync reads 1 as a list loaded from disk and 2 as one
     * fetched from the network.
     */
    void setListSource(int source);

    void setDownloading(boolean downloading);

    void addSavedArticle(int nid);

    void setReloading(boolean reloading);

    boolean isDownloading();

    ArticleCollection getArticles();

    void removeSavedArticle(int nid);

    void setLoadingMore(boolean loadingMore);

    boolean isReloading();

    boolean isLoadingMore();

    int getListSource();

    void incrementLoadedPages();

    int getLoadedPages();

    void resetLoadedPages();

    void loadSavedArticles();

    HashMap<Integer, Object> getSavedArticles();

    int getDialogThemeRes();

    int getThemeRes();

    int getPrimaryColor();

    int getPrimaryColorDark();

    int getTitleRes();

    int getServerTitleRes();

    int getActionIconRes();

    int getSaveIconRes();

    int getDeleteIconRes();

    int getTrackerXmlRes();
}
