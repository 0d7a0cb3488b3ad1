/*
 * Groups the FileInfo entries of one folder under its name and path.
 */
package com.quatatec.filemanager.bean;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @description 相册文件夹
 */
public class FolderInfo {
    private List<FileInfo> files = new ArrayList<>();
    private String name;
    private String path;


    /**
     * Returns the live list rather than a copy, and callers add files through it. The field starts
     * as an empty list and has no setter, so it is never null.
     */
    public List<FileInfo> getFiles() {
        return files;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
