/*
 * Picks the settings for a server name: "cdr" gives MainServerConfig, "diit" gives
 * DiitServerConfig, and any other name gives null.
 */
package com.dranelia.articlesreader.config;

import android.content.Context;

public class ServerConfigFactory {

    public static ServerSettings createConfig(Context context, String serverName) {

        if (serverName.equals("cdr")) {
            return new MainServerConfig(context, serverName);
        } else if (serverName.equals("diit")) {
            return new DiitServerConfig(context, serverName);
        }
        return null;
    }
}
