package com.quatatec.filemanager.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quatatec.filemanager.R;
import com.quatatec.filemanager.bean.MultipleItem;
import com.quatatec.filemanager.utils.FileUtil;

import java.util.List;

/**
 * Use the BaseMultiItemQuickAdapter to easily achieve multi type layout.
 */
public class MultipleItemQuickAdapter extends BaseMultiItemQuickAdapter<MultipleItem, BaseViewHolder> {

    /**
     * Type 1 is a folder row and type 2 is a file row, the same values SDCardActivity assigns.
     */
    public MultipleItemQuickAdapter(List<MultipleItem> data) {
        super(data);
        addItemType(1, R.layout.item_fold);
        addItemType(2, R.layout.item_file);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultipleItem item) {
        helper.setText(R.id.tv_file_name, item.getFileInfo().getName());
        // Folders get a fixed icon and no size or time. Files show size and modified time, and
        // their icon is chosen from getName(), which is also the displayed name.
        if (item.getItemType() == 1) {
            Glide.with(mContext).load(R.drawable.rc_ad_list_folder_icon).into((ImageView)helper.getView(R.id.iv_file));
        } else {
            helper.setText(R.id.tv_file_size, FileUtil.formatFileSize(item.getFileInfo().getSize()));
            helper.setText(R.id.tv_file_time, item.getFileInfo().getModifiedTime());
            Glide.with(mContext).load(FileUtil.getFileIconRes(item.getFileInfo().getName())).into((ImageView)helper.getView(R.id.iv_file));
        }
    }
}
