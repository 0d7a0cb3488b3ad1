package com.quatatec.screensync.demo.data;

/**
 * One uploaded file: its path, the MD5 it was sent under and when.
 */
public class FileRecord {

    private String path;
    private String md5;
    private long time;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** The id the receiver knows the file by: the MD5 sent with transFileToServer. */
    public String getId() {
        return md5;
    }
}
