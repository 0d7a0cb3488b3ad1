/*
 * Grid adapter for the video picker, reusing the photo tile layout with an added duration label.
 * Camera tiles start ImagePicker capture with request codes 1001 or 1002. Video tiles allow one
 * selection at a time, tracked by selectedPosition: a tap rebinds the previously selected tile,
 * stores the new position, checks this tile and broadcasts "check" with its FileInfo. Binding
 * always clears a video's checked flag and checkbox, so any rebind, including refreshSelection,
 * removes that tile's tick.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quatatec.filemanager.R;
import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.filemanager.utils.CommonUtil;
import com.quatatec.filemanager.utils.ImagePicker;

import java.io.File;
import java.util.List;

/**
 * 视频二级界面文件的适配器
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.MyHolder> {
    private Context context;
    private List<FileInfo> files;
    /**
     * -1 means no tile is selected yet; otherwise it holds the layout position of the last tapped
     * video.
     */
    private int selectedPosition=-1;

    public VideoAdapter(Context context, List<FileInfo> files) {
        super();
        this.context = context;
        this.files = files;
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.size();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = View.inflate(context, R.layout.item_content_photo, null);
        return new MyHolder(view);
    }

    /**
     * 刷新选择
     */
    public void refreshSelection () {
        // Rebinding the selected row unchecks it and clears its checked flag.
        notifyItemChanged(selectedPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder myHolder, int i) {
        final FileInfo fileInfo = files.get(i);
        if (fileInfo.isImageCaptureItem() || fileInfo.isVideoCaptureItem()) {
            // 展示相机的item
            myHolder.coverView.setVisibility(View.GONE);
            myHolder.cameraView.setVisibility(View.VISIBLE);
            myHolder.checkBox.setVisibility(View.GONE);
            myHolder.durationView.setVisibility(View.GONE);

        } else {
            myHolder.cameraView.setVisibility(View.GONE);
            myHolder.coverView.setVisibility(View.VISIBLE);
            myHolder.checkBox.setVisibility(View.VISIBLE);
            myHolder.durationView.setVisibility(View.VISIBLE);

            Uri uri = Uri.fromFile(new File(fileInfo.getPath()));
            Glide.with(context).load(uri).into(myHolder.coverView);

            // Resetting on bind is how a selection is undone: rebinding the old tile after a new
            // tap unchecks it.
            fileInfo.setChecked(false);
            myHolder.checkBox.setChecked(false);
            myHolder.durationView.setText(fileInfo.getDuration());
        }
        myHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileInfo.isImageCaptureItem()) {
                    ImagePicker.captureImage((Activity) context, 1001);
                } else if (fileInfo.isVideoCaptureItem()) {
                    ImagePicker.captureVideo((Activity) context, 1002);
                } else {
                    // Tapping the already selected tile skips the rebind, which would clear it,
                    // and only sends "check" again.
                    if (selectedPosition != myHolder.getLayoutPosition()){
                        // Runs before selectedPosition changes, so the old tile is the one
                        // redrawn.
                        notifyItemChanged(selectedPosition);
                        selectedPosition = myHolder.getLayoutPosition();
                    }
                    fileInfo.setChecked(true);
                    myHolder.checkBox.setChecked(true);
                    // 发送选中视频的广播
                    CommonUtil.sendFileInfoBroadcast(context, "check", fileInfo);
                }
            }
        });
    }

    class MyHolder extends RecyclerView.ViewHolder {
        View cameraView;
        ImageView coverView;
        CheckBox checkBox;
        TextView durationView;

        MyHolder(View view) {
            super(view);
            cameraView = view.findViewById(R.id.iv_camera);
            coverView = view.findViewById(R.id.iv_cover);
            checkBox = view.findViewById(R.id.cb_file);
            durationView = view.findViewById(R.id.tv_video_duration);
        }
    }
}
