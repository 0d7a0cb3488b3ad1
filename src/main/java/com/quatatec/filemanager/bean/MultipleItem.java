/*
 * Wraps a FileInfo with a view type chosen by the caller, so a multi-type adapter can pick a
 * layout for each row. getItemType returns whatever type the constructor received.
 */
package com.quatatec.filemanager.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class MultipleItem implements MultiItemEntity{
    private FileInfo fileInfo;
    private int itemType;
    public MultipleItem(int type,FileInfo fileInfo){
        this.fileInfo = fileInfo;
        this.itemType = type;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public FileInfo getFileInfo(){
        return fileInfo;
    }
}
