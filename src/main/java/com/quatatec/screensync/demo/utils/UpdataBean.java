package com.quatatec.screensync.demo.utils;

/**
 * An online version: its name, where to get it and what changed.
 */
public class UpdataBean {

    private String lastVersion;
    private String updateFilePath;
    private String log;

    public String getLastVersion() {
        return lastVersion;
    }

    public String getUpdateFilePath() {
        return updateFilePath;
    }

    public String getLog() {
        return log;
    }
}
