/*
 * Configures the cdr server: it passes its pager activity, themes, colours, titles, icons and
 * tracker XML to ServerConfig, and builds discussion paths by appending "/diskuse".
 */
package com.dranelia.articlesreader.config;

import android.content.Context;

import com.dranelia.articlesreader.activity.MainArticlesPagerActivity;
import com.dranelia.cdrdiit.R;

public class MainServerConfig extends ServerConfig {

    public MainServerConfig(Context context, String serverName) {
        // Arguments are positional in ServerConfig's order, so the tenth sets the server title and
        // the eleventh sets the action icon.
        super(
                context,
                MainArticlesPagerActivity.class,
                serverName,
                R.style.MainTheme,
                R.style.MainDialogFragmentTheme,
                R.color.main_color,
                R.color.main_color_dark,
                R.string.main_server_articles,
                R.drawable.ic_cdr,
                R.string.diit,
                R.drawable.action_diit_02,
                R.drawable.ic_save_white_24dp,
                R.drawable.ic_delete_white_24dp,
                R.xml.application_tracker_main_server);
    }

    @Override
    public String buildDiskusePath(String articleUrl) {
        // For example, an article URL ending in "/clanek" gives one ending in "/clanek/diskuse".
        return articleUrl + "/diskuse";
    }

}
