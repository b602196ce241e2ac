/*
 * Configures the Diit server: it passes its pager activity, themes, colours, titles, icons and
 * tracker XML to ServerConfig, and builds discussion paths by appending "/diskuse".
 */
package com.dranelia.articlesreader.config;

import android.content.Context;

import com.dranelia.articlesreader.activity.DiitArticlesPagerActivity;
import com.dranelia.cdrdiit.R;

public class DiitServerConfig extends ServerConfig {

    public DiitServerConfig(Context context, String serverName) {
        // Arguments are positional in ServerConfig's order, so the tenth sets the server title and
        // the eleventh sets the action icon.
        super(
                context,
                DiitArticlesPagerActivity.class,
                serverName,
                R.style.DiitTheme,
                R.style.DiitDialogFragmentTheme,
                R.color.diit_blue,
                R.color.diit_blue_dark,
                R.string.diit_articles,
                R.drawable.ic_diit_white,
                R.string.main_server_title,
                R.drawable.action_cdr_02,
                R.drawable.ic_save_white_24dp,
                R.drawable.ic_delete_white_24dp,
                R.xml.application_tracker_diit);
    }

    @Override
    public String buildDiskusePath(String articleUrl) {
        // For example, an article URL ending in "/clanek" gives one ending in "/clanek/diskuse".
        return articleUrl + "/diskuse";
    }
}
