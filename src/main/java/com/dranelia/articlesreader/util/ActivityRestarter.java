package com.dranelia.articlesreader.util;

import android.app.Activity;
import android.content.Intent;

import com.dranelia.articlesreader.app.ReaderApp;

public class ActivityRestarter {

    /**
     * Finishes and relaunches the same activity class with the new server name.
     */
    public static void restartWithServer(Activity activity, String serverName) {

        Intent intent = new Intent(activity, activity.getClass());
        intent.putExtra("server_string", serverName);

        ReaderApp application = (ReaderApp) activity.getApplication();
        // The starting position and the downloading flag are set only when that server is not
        // already loading.
        if (application != null && !application.isDownloading(serverName)) {
            intent.putExtra("article_position", 1);
            application.setDownloading(true, serverName);
        }

        activity.finish();
        activity.startActivity(intent);
    }
}
