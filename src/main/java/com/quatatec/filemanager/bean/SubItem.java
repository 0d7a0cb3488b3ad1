/*
 * An expandable header row with a title. Its children are FileInfo items added through addSubItem.
 * It reports view type 0 and level 0, which separates it from FileInfo rows of type 1.
 */
package com.quatatec.filemanager.bean;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class SubItem extends AbstractExpandableItem<FileInfo> implements MultiItemEntity {

    private String title;

    public SubItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    /** Headers are the top level. */
    @Override
    public int getLevel() {
        return 0;
    }

}
