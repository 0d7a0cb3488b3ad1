package com.quatatec.filemanager.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.quatatec.filemanager.R;
import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.filemanager.bean.SubItem;
import com.quatatec.filemanager.utils.CommonUtil;
import com.quatatec.filemanager.utils.FileUtil;

import java.util.List;

/**
 * Two-level list. Type 0 rows are SubItem headers that expand or collapse on tap. Type 1 rows are
 * FileInfo entries with a single selection tracked by selectedInfo.
 */
public class ExpandableAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * 单选按钮选中的项。Its row is looked up when notified, since expanding or collapsing a header
     * above it shifts its position.
     */
    private FileInfo selectedInfo;



    public ExpandableAdapter(List<MultiItemEntity> data) {
        super(data);
        addItemType(0, R.layout.item_expandable_head);
        addItemType(1, R.layout.item_content);
    }
    /**
     * Rebinding the selected row runs convert, which unchecks it and clears its checked flag.
     */
    public void notifySelectedChanged() {
        notifyItemChanged(getData().indexOf(selectedInfo));
    }
    @Override
    protected void convert(final BaseViewHolder holder, MultiItemEntity item) {
        switch (holder.getItemViewType()) {
            case 0:
                //一级视图
                final SubItem subItem = (SubItem) item;
                // Null and empty children both show a count of "0".
                if (null == subItem.getSubItems() || subItem.getSubItems().size() == 0) {
                    holder.setText(R.id.tv_count, mContext.getString(R.string.count, "0"));
                }else{
                    holder.setText(R.id.tv_count, mContext.getString(R.string.count, "" + subItem.getSubItems().size()));
                }
                holder.setText(R.id.tv_title, subItem.getTitle());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, since expanding or collapsing shifts
                        // the rows below after binding.
                        int pos = holder.getAdapterPosition();
                        if (subItem.isExpanded()) {
                            collapse(pos);
                        } else {
                            expand(pos);
                        }
                    }
                });
                break;
            case 1:
                //二级视图
                final FileInfo fileInfo = (FileInfo) item;
                holder.setText(R.id.tv_content, fileInfo.getName());
                holder.setText(R.id.tv_size, FileUtil.formatFileSize(fileInfo.getSize()));
                holder.setText(R.id.tv_time, fileInfo.getModifiedTime());

                Glide.with(mContext).load(FileUtil.getFileIconRes(fileInfo.getPath())).into((ImageView) holder.getView(R.id.iv_cover));
                // Every bind shows the row unselected. An earlier selection is cleared by
                // rebinding its row.
                fileInfo.setChecked(false);
                ((CheckBox)holder.getView(R.id.cb_file)).setChecked(false);

                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The previous row is rebound first so its checkbox clears, then the new
                        // entry is stored. Tapping the same row again skips the rebind and just
                        // resends "check".
                        if (selectedInfo != fileInfo){
                        notifyItemChanged(getData().indexOf(selectedInfo));
                        selectedInfo = fileInfo;
                        }
                        // The checked flag marks the chosen entry, and the "check" broadcast
                        // carries this FileInfo.
                        fileInfo.setChecked(true);
                        ((CheckBox)holder.getView(R.id.cb_file)).setChecked(true);
                        CommonUtil.sendFileInfoBroadcast(mContext, "check", fileInfo);
                    }
                });
                break;
            default:
                break;
        }
    }
}
