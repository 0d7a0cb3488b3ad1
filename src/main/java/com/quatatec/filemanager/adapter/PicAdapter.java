/*
 * Grid adapter for the photo picker, where each FileInfo is either a camera tile or a photo tile
 * with a checkbox. Camera tiles start ImagePicker capture with request code 1001 for an image or
 * 1002 for a video. A tap on a photo toggles its FileInfo's checked flag, records the tile's
 * position in selectedPositions, and broadcasts "picCheck" or "uncheck" with that FileInfo. At
 * most five photos can be selected at once, and clearSelection resets the selection. The list from
 * the constructor is stored as given, so checked flags are written into the caller's FileInfo
 * objects.
 */
package com.quatatec.filemanager.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quatatec.filemanager.R;
import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.filemanager.utils.CommonUtil;
import com.quatatec.filemanager.utils.ImagePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片二级界面文件的适配器
 */
public class PicAdapter extends RecyclerView.Adapter<PicAdapter.MyHolder> {
    private Context context;
    private List<FileInfo> files;
    /**
     * Layout positions of the selected photo tiles, in the order they were selected; the
     * five-photo cap checks its size.
     */
    private List<Integer> selectedPositions = new ArrayList<>();
    public PicAdapter(Context context, List<FileInfo> files) {
        super();
        this.context = context;
        this.files = files;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return files == null ? 0 : files.size();
    }

    /**
     * 清除原来选中的项
     */
    public void clearSelection(){
        // Each selected tile is rebound, which redraws its checkbox unchecked. The checked flags
        // are reset on every file, and then the list is emptied.
        for (Integer position : selectedPositions) {
            notifyItemChanged(position);
        }
        for (FileInfo fileInfo : files) {
            fileInfo.setChecked(false);
        }
        selectedPositions.clear();

    }
    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated with no parent, so the item root gets no layout params from the RecyclerView
        // when it is inflated.
        View view = View.inflate(context, R.layout.item_content_photo, null);
        return new MyHolder(view);
    }

    /**
     * 绑定数据
     *
     * @param myHolder     保存图片的控件
     */
    @Override
    public void onBindViewHolder(@NonNull MyHolder myHolder, final int i) {
        // The click listener captures this FileInfo, so a tap acts on the entry that was bound to
        // the holder when it was tapped.
        final FileInfo fileInfo = files.get(i);
        if (fileInfo.isImageCaptureItem() || fileInfo.isVideoCaptureItem()) {
            // 展示相机的item
            myHolder.coverView.setVisibility(View.GONE);
            myHolder.cameraView.setVisibility(View.VISIBLE);
            myHolder.checkBox.setVisibility(View.GONE);
        } else {
            myHolder.cameraView.setVisibility(View.GONE);
            myHolder.coverView.setVisibility(View.VISIBLE);
            myHolder.checkBox.setVisibility(View.VISIBLE);
            // The checked flag marks a selected photo, so a rebound tile keeps its tick.
            myHolder.checkBox.setChecked(fileInfo.isChecked());
            // Glide loads a file Uri built from the stored path.
            Uri uri = Uri.fromFile(new File(fileInfo.getPath()));
            Glide.with(context).load(uri).into(myHolder.coverView);
        }
        myHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileInfo.isImageCaptureItem()) {
                    // These casts need the context to be an Activity, and the capture result
                    // returns to that Activity with these request codes.
                    ImagePicker.captureImage((Activity) context, 1001);
                } else if (fileInfo.isVideoCaptureItem()) {
                    ImagePicker.captureVideo((Activity) context, 1002);
                } else {
                    // The checked flag is flipped first. It is
                    // reverted below if the cap is already reached.
                    fileInfo.setChecked(!fileInfo.isChecked());
                    if (fileInfo.isChecked()) {
                        // 一次最多选5张照片
                        if (selectedPositions.size() < 5){
                            selectedPositions.add(myHolder.getLayoutPosition());
                            myHolder.checkBox.setChecked(true);
                            // 发送选中图片的广播
                            CommonUtil.sendFileInfoBroadcast(context, "picCheck", fileInfo);
                        } else {
                            fileInfo.setChecked(false);
                            Toast.makeText(context, "一次最多上传5张哦", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The cast to Integer selects remove(Object), which removes the matching
                        // position value rather than the element at that index.
                        selectedPositions.remove((Integer) myHolder.getLayoutPosition());
                        myHolder.checkBox.setChecked(false);
                        // 发送取消选中图片的广播
                        CommonUtil.sendFileInfoBroadcast(context, "uncheck", fileInfo);
                    }
                }
            }
        });
    }

    class MyHolder extends RecyclerView.ViewHolder {
        View cameraView;
        ImageView coverView;
        CheckBox checkBox;

        MyHolder(View view) {
            super(view);
            cameraView = view.findViewById(R.id.iv_camera);
            coverView = view.findViewById(R.id.iv_cover);
            checkBox = view.findViewById(R.id.cb_file);
        }
    }
}
