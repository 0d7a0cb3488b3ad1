/*
 * Lists uploaded file records by file name, each with a thumbnail and an action label chosen from
 * the name's extension. Image files load from the file itself through Glide. Audio, video and
 * other files get an icon resource from FileUtil.getFileIconRes. A separate extension check then
 * hides the label for types outside a fixed list. Row clicks report the layout position to the
 * OnItemClickListener.
 */
package com.quatatec.screensync.demo.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quatatec.filemanager.utils.FileUtil;
import com.quatatec.screensync.demo.base.OnItemClickListener;
import com.quatatec.screensync.demo.data.FileRecord;

import java.io.File;
import java.util.List;

public class UploadRecordAdapter extends RecyclerView.Adapter<UploadRecordAdapter.MyHolder> {
    private Context context;
    private List<FileRecord> records;
    private OnItemClickListener listener;

    public UploadRecordAdapter(Context context, List<FileRecord> records, OnItemClickListener listener) {
        this.context = context;
        this.records = records;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        FileRecord record = records.get(position);
        // getPath must not be null; the File is used only to take the last path segment for
        // display and for the extension checks.
        File file = new File(record.getPath());
        String name = file.getName();
        holder.nameText.setText(name);


        //判断Picture
        if (FileUtil.hasExtension(name, new String[]{"jpg", "png", "gif"})) {
            //加载图片
            Uri imageUri = Uri.fromFile(new File(record.getPath()));
            // Uri.fromFile turns the local path into a file Uri; Glide loads it asynchronously and
            // replaces any earlier request for the same target view, which matters because holders
            // are recycled.
            Glide.with(context).load(imageUri).into(holder.thumbnail);
            // Every branch sets the label text, so a recycled row never keeps the previous file's
            // label.
            holder.actionText.setText("打开");
        } else {
            // Audio and video files get the play label and an icon chosen from their name.
            if (FileUtil.hasExtension(name, new String[]{".mp4", ".mkv", ".avi", ".webm", ".flv", ".mov", ".mp3", ".aac",
                    ".ape", ".flac", ".wav", ".amr", ".ogg"})) {
                // Media files show a type icon from FileUtil, not a frame or cover taken from the
                // file.
                Glide.with(context).load(FileUtil.getFileIconRes(name)).into(holder.thumbnail);
                holder.actionText.setText("放映");
            } else {
                //不是图片和视频就是文件了
                int fileIconRes = FileUtil.getFileIconRes(name);
                // Any name not matched above lands here, including names with no extension.
                Glide.with(context).load(fileIconRes).into(holder.thumbnail);
                holder.actionText.setText("打开");
            }
        }

        //根据后缀名，来判断是否需要actionText的显示
        if (!FileUtil.hasExtension(name, new String[]{"jpg", "png", "gif", "mp3", "mp4", "txt", "doc", "docx", "dot", "pdf", "ppt", "pptx", "xls", "xlsx",
                "avi", "aac", "flv", "mov", "flac", "txt", "wmv"})) {
            // Both visibilities are set explicitly because recycled holders keep the last
            // binding's state.
            holder.actionText.setVisibility(View.GONE);
        } else {
            holder.actionText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return records == null ? 0 : records.size();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(2131492968, parent, false);
        return new MyHolder(v, listener);
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;///< 缩略图
        TextView nameText;///< 名称
        TextView actionText;//打开或者放映

        OnItemClickListener listener;

        MyHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            thumbnail = itemView.findViewById(2131296480);
            nameText = itemView.findViewById(2131296747);
            actionText = itemView.findViewById(2131296782);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can lag behind a data change that has not yet been laid out.
            listener.onItemClick(v, getLayoutPosition());
        }
    }
}
