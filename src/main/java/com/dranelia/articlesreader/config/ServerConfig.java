package com.dranelia.articlesreader.config;

import android.content.Context;
import android.util.Log;

import com.dranelia.articlesreader.content.ArticleCollection;

import java.io.File;
import java.util.HashMap;

/**
 * Holds mutable paging state beside fixed resource ids; the state fields are read and written
 * without synchronization.
 */
public abstract class ServerConfig implements ServerSettings {

    private ArticleCollection state = null;
    private Integer currentPage = null;
    private boolean reloadNeeded;
    private boolean allLoaded;
    private boolean downloading;
    private int retries;

    private final Context context;
    private final String serverName;
    private final Class<?> activityClass;
    private final int themeRes;
    private final int dialogThemeRes;
    private final int primaryColor;
    private final int primaryColorDark;
    private HashMap<Integer, Object> pages;
    private final int titleRes;
    private final int serverTitleRes;
    private final int iconRes;
    private final int actionIconRes;
    private final int saveIconRes;
    private final int deleteIconRes;
    private final int trackerXmlRes;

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
        // Keeps every id as passed in; nothing is checked, so a swapped argument order in a
        // subclass shows up only as wrong resources.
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
        // The page map is created once and never replaced by reset, so known pages outlive a reset
        // of the collection.
        pages = new HashMap<>();
        reset();
    }

    /**
     * Replaces the article collection and clears reload, retries and downloading, and puts the
     * page back to 2; allLoaded and the page map stay as they were.
     */
    public void reset() {
        state = new ArticleCollection();
        reloadNeeded = false;
        retries = 0;
        currentPage = 2;
        downloading = false;
    }

    @Override
    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    @Override
    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    @Override
    public void addPage(int currentPage) {
        // The map is used as a set of page numbers; the value is always true.
        pages.put(currentPage, true);
    }

    @Override
    public void setAllLoaded(boolean allLoaded) {
        this.allLoaded = allLoaded;
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public ArticleCollection getState() {
        return state;
    }

    @Override
    public void removePage(int page) {
        pages.remove(page);
    }

    @Override
    public void setReloadNeeded(boolean reload) {
        reloadNeeded = reload;
    }

    @Override
    public boolean isAllLoaded() {
        return allLoaded;
    }

    @Override
    public boolean isReloadNeeded() {
        return reloadNeeded;
    }

    @Override
    public int getCurrentPage() {
        // Only reached if currentPage was never set; the constructor's reset already stores 2, so
        // 1 is a fallback.
        if (currentPage == null) {
            currentPage = 1;
        }
        return currentPage;
    }

    @Override
    public void incrementRetries() {
        retries++;
    }

    @Override
    public int getRetries() {
        return retries;
    }

    @Override
    public void resetRetries() {
        retries = 0;
    }

    /**
     * Registers every page already saved for this server, by file name such as "cdr_3.article"
     * giving page 3.
     */
    @Override
    public void loadPagesFromDisk() {
        // listFiles returns null when the directory cannot be listed, and the loop below would
        // then throw.
        File[] listFiles = context.getFilesDir().listFiles();
        for (File file : listFiles) {
            String fileName = file.getName();
            // A name that starts with the server name but has no "_" in that place, or has other
            // text, fails to parse and is only logged.
            if (fileName.startsWith(serverName) && fileName.endsWith(".article")) {
                try {
                    int pageNumber = Integer.parseInt(fileName
                            .replace(serverName + "_", "")
                            .replace(".article", ""));
                    pages.put(pageNumber, true);
                } catch (NumberFormatException e) {
                    Log.d(ServerConfig.class.getName(), e.toString());
                }
            }
        }
    }

    @Override
    public HashMap<Integer, Object> getPages() {
        return pages;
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
