/*
 * Holds app-wide state: one ServerSettings per name from the server_names array, the current
 * server's index, the reading text size, a bitmap cache, and analytics trackers made on demand.
 * onCreate builds the cache, then loads every server's settings, then reads the text size. Most
 * methods take a server name and forward to that server's settings. The getCurrent methods use
 * currentIndex or the cached currentServer.
 */
package com.dranelia.articlesreader.app;

import android.app.Application;
import android.util.Log;

import com.dranelia.articlesreader.content.ArticleCollection;
import com.dranelia.articlesreader.config.ServerConfigFactory;
import com.dranelia.articlesreader.config.ServerSettings;
import com.dranelia.articlesreader.prefs.ReadSettings;
import com.dranelia.cdrdiit.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Hashtable;

public class ReaderApp extends Application {
    /**
     * Static and set only by initServers, so it is null until that has run.
     */
    private static String[] serverNames;
    private ServerSettings currentServer = null;
    private int currentIndex, textSize;
    private Hashtable<String, ServerSettings> servers;
    private HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
    private BitmapCache bitmapCache;
    private long startTime;

    public static String[] getServerNames() {
        // Returns a copy so callers cannot change the shared array.
        String[] res = new String[serverNames.length];
        System.arraycopy(serverNames, 0, res, 0, serverNames.length);
        return res;
    }

    public static boolean isReady() {
        return true;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
        // Keeps currentServer in step with currentIndex; getCurrentTitleRes and the other methods
        // that read currentServer depend on this.
        currentServer = servers.get(getCurrentServerName());
    }

    public void resetLoadedPages(String name) {
        // Like the other name-based methods, expects name to have an entry in servers. A name
        // whose config came back null is left out of the table but stays in serverNames.
        servers.get(name).resetLoadedPages();
    }

    public void setDownloading(boolean active, String name) {
        servers.get(name).setDownloading(active);
    }

    public void setLoadingMore(String name, boolean value) {
        servers.get(name).setLoadingMore(value);
    }

    public void setReloading(String name, boolean value) {
        servers.get(name).setReloading(value);
    }

    public void setListSource(String name, int source) {
        servers.get(name).setListSource(source);
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void incrementLoadedPages(String name) {
        ServerSettings server = servers.get(name);
        server.incrementLoadedPages();
    }

    public void initServers() {
        serverNames = getResources().getStringArray(R.array.server_names);

        servers = new Hashtable<String, ServerSettings>();
        ServerSettings config;
        for (String name : serverNames) {
            config = ServerConfigFactory.createConfig(this, name);
            if (config != null) {
                servers.put(name, config);
                // Each server's saved articles are loaded right after its config is stored.
                config.loadSavedArticles();
            } else {
                Log.d(ReaderApp.class.getName(), ServerSettings.class.getName() + " for server name [" + name + "] is null");
            }
        }

        // Starts at the first name in the array.
        currentIndex = 0;
        currentServer = servers.get(getCurrentServerName());

        startTime = System.currentTimeMillis();
    }

    public int getLoadedPages(String name) {
        ServerSettings server = servers.get(name);
        return server.getLoadedPages();
    }

    public int getListSource(String name) {
        ServerSettings server = servers.get(name);
        return server.getListSource();
    }

    public ServerSettings getServer(String name) {
        return servers.get(name);
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    public ArticleCollection getArticles(String name) {
        ServerSettings server = servers.get(name);
        return server.getArticles();
    }

    public int getPrimaryColor(String name) {
        ServerSettings server = servers.get(name);
        return server.getPrimaryColor();
    }

    public int getThemeRes(String name) {
        ServerSettings server = servers.get(name);
        return server.getThemeRes();
    }

    public int getPrimaryColorDark(String name) {
        ServerSettings server = servers.get(name);
        return server.getPrimaryColorDark();
    }

    public boolean isReloading(String name) {
        ServerSettings server = servers.get(name);
        return server.isReloading();
    }

    public boolean isDownloading(String name) {
        ServerSettings server = servers.get(name);
        return server.isDownloading();
    }

    public boolean isLoadingMore(String name) {
        ServerSettings server = servers.get(name);
        return server.isLoadingMore();
    }

    public String nextServer() {
        // Wraps around: with 3 names, index 2 moves to 0.
        setCurrentIndex((currentIndex + 1) % serverNames.length);
        return getCurrentServerName();
    }

    public String getCurrentServerName() {
        return serverNames[currentIndex];
    }

    public ArticleCollection getCurrentArticles() {
        return getArticles(getCurrentServerName());
    }

    public int getCurrentThemeRes() {
        return getThemeRes(getCurrentServerName());
    }

    public int getCurrentPrimaryColor() {
        return getPrimaryColor(getCurrentServerName());
    }

    public int getCurrentPrimaryColorDark() {
        return getPrimaryColorDark(getCurrentServerName());
    }

    public int getCurrentTitleRes() {
        // Reads the cached currentServer rather than looking it up, so it reflects the last
        // setCurrentIndex or initServers.
        return currentServer.getTitleRes();
    }

    public int getCurrentServerTitleRes() {
        return currentServer.getServerTitleRes();
    }

    public int getCurrentDialogThemeRes() {
        return currentServer.getDialogThemeRes();
    }

    public int getCurrentActionIconRes() {
        return currentServer.getActionIconRes();
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Synchronized, so two threads asking for the same new name create only one tracker. The name
     * _testTracker uses the test tracker XML; any other name takes the XML from its server's
     * settings.
     */
    public synchronized Tracker getTracker(String name) {
        if (!trackers.containsKey(name)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = name.equals("_testTracker") ? analytics.newTracker(R.xml.application_tracker_test) : analytics
                    .newTracker(servers.get(name).getTrackerXmlRes());
            trackers.put(name, tracker);

        }
        return trackers.get(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Instantiate the cache
        bitmapCache = new BitmapCache();

        // Servers must exist before anything asks for articles, colours or themes by name.
        initServers();
        setTextSize(ReadSettings.getTextSize(this));

    }
}
