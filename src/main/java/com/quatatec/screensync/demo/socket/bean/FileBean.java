/*
 * Plain holder for one file's name, path, id, url, size and finished flag, which are filled
 * through setters. Only name, path, size and url have getters, so id and finished have setters
 * only.
 */
package com.quatatec.screensync.demo.socket.bean;

public class FileBean {
    protected String name;//文件名称
    protected String path;//文件路径
    protected String id;
    protected String url;
    protected long size;//文件大小
    protected boolean finished;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
