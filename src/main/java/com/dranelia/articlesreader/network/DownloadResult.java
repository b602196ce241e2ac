/*
 * Records whether a list sync succeeded and whether it replaced a disk-loaded list; reloaded is
 * false unless set by the two-argument constructor.
 */
package com.dranelia.articlesreader.network;

public class DownloadResult {

    private boolean success;
    private boolean reloaded;

    public DownloadResult(boolean success) {
        this.success = success;
        this.reloaded = false;
    }

    public DownloadResult(boolean success, boolean reloaded) {
        this.success = success;
        this.reloaded = reloaded;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isReloaded() {
        return reloaded;
    }
}
