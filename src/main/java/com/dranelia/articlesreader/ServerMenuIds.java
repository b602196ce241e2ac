/*
 * Wraps the single server action menu id, so callers can test for it or fetch it in one place.
 */
package com.dranelia.articlesreader;

import com.dranelia.cdrdiit.R;

public class ServerMenuIds {

    public static boolean isActionServer(int id) {
        if (id == R.id.action_server) {
            return true;
        }

        return false;
    }

    public static int getActionServerId() {
        return R.id.action_server;
    }
}
