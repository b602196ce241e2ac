package com.dranelia.articlesreader.config;

import com.dranelia.articlesreader.content.ArticleCollection;

import java.util.HashMap;

/**
 * Per-server reader settings: paging and download state plus theme, colour, string, drawable and
 * tracker resource ids for one server.
 */
public interface ServerSettings {

    /**
     * Builds the discussion path from the given server name; the shown implementations ignore
     * their own stored name.
     */
    String buildDiskusePath(String serverName);

    void setCurrentPage(int page);

    void setDownloading(boolean downloading);

    void addPage(int currentPage);

    void setAllLoaded(boolean allLoaded);

    boolean isDownloading();

    ArticleCollection getState();

    void removePage(int page);

    void setReloadNeeded(boolean reload);

    boolean isAllLoaded();

    boolean isReloadNeeded();

    int getCurrentPage();

    void incrementRetries();

    int getRetries();

    void resetRetries();

    void loadPagesFromDisk();

    HashMap<Integer, Object> getPages();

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
