/*
 * Binds a list of FileBean entries to rows that show the file's name, its size as a number and its
 * URL. onCreateViewHolder inflates a row and builds a holder whose click reports the row's layout
 * position to the OnItemClickListener. onBindViewHolder fills only the three text views and leaves
 * the thumbnail as the layout sets it.
 */
package com.quatatec.screensync.demo.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatec.screensync.demo.base.OnItemClickListener;
import com.quatatec.screensync.demo.socket.bean.FileBean;

import java.util.List;

/**
 * PPT列表适配器
 */
public class PPTAdapter extends RecyclerView.Adapter<PPTAdapter.MyHolder> {
    private Context context;
    private List<FileBean> files;
    private OnItemClickListener listener;

    public PPTAdapter(Context context, List<FileBean> files, OnItemClickListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        FileBean bean = files.get(position);
        holder.nameText.setText(bean.getName());
        // The value from getSize goes under the page-count label; it is converted to text because
        // an int passed straight to setText would be looked up as a string resource id.
        holder.countText.setText(String.valueOf(bean.getSize()));
        holder.descriptionText.setText(bean.getUrl());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return files == null ? 0 : files.size();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(2131492967, parent, false);
        return new MyHolder(v, listener);
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;///< 缩略图
        TextView nameText;///< 名称
        TextView countText;///< 页面总数
        TextView descriptionText;///< 简介

        OnItemClickListener listener;

        MyHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            thumbnail = itemView.findViewById(2131296470);
            nameText = itemView.findViewById(2131296726);
            countText = itemView.findViewById(2131296770);
            descriptionText = itemView.findViewById(2131296775);
            // The whole row is clickable, unlike the button-only click in the device list.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can lag behind a data change that has not yet been laid out.
            listener.onItemClick(v, getLayoutPosition());
        }
    }
}
