/*
 * Shows a strip of slide thumbnails, each held as a Base64 string in the given list, and marks one
 * of them as selected. Each bind decodes the string to a Bitmap and puts it into one of two image
 * views in the row. The selected position uses the KuangImageView with a blue six-pixel border,
 * and the other rows use the plain ImageView. setSelectedPosition changes the single selected
 * index and rebinds every row. Row clicks go to the shared OnItemClickListener with their layout
 * position.
 */
package com.quatatec.screensync.demo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quatatec.screensync.demo.base.OnItemClickListener;
import com.quatatec.screensync.demo.cropView.view.KuangImageView;

import java.util.List;

public class BottomPPTAdapter extends RecyclerView.Adapter<BottomPPTAdapter.ViewHolder> {
    private Context context;
    private List<String> encodedImages;
    private OnItemClickListener listener;
    /**
     * Starts at 0, so the first slide is highlighted before setSelectedPosition is called; an
     * index outside the list matches no row and nothing is highlighted.
     */
    private int selectedPosition = 0;///< 选中的条目

    public BottomPPTAdapter(Context context, List<String> encodedImages, OnItemClickListener listener) {
        this.context = context;
        this.encodedImages = encodedImages;
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Rebinding all rows is what removes the border from the previously selected row while the
        // new one gains it.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty strip instead of an exception.
        return encodedImages == null ? 0 : encodedImages.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(2131492994, parent, false);
        return new ViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull BottomPPTAdapter.ViewHolder holder, int position) {
        // Both branches set both visibilities because holders are recycled; otherwise a reused row
        // could keep the other view and a stale border.
        if (selectedPosition == position) {
            holder.highlightedImage.setVisibility(View.VISIBLE);
            holder.thumbnail.setVisibility(View.GONE);
            holder.highlightedImage.setColour(Color.parseColor("#1EB4F9"));
            holder.highlightedImage.setBorderWidth(6);

            // Base64.decode throws IllegalArgumentException on malformed input, and
            // decodeByteArray returns null when the bytes are not a decodable image.
            byte[] bytes = Base64.decode(encodedImages.get(position), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            holder.highlightedImage.setImageBitmap(bitmap);
        } else {
            holder.highlightedImage.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.VISIBLE);
            byte[] bytes = Base64.decode(encodedImages.get(position), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            holder.thumbnail.setImageBitmap(bitmap);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it stays tied to an item only while the list is not
        // reordered.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        KuangImageView highlightedImage;///< 高亮的缩略图
        ImageView thumbnail;///< 缩略图

        OnItemClickListener listener;

        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            thumbnail = itemView.findViewById(2131296499);
            highlightedImage = itemView.findViewById(2131296500);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition is the position as last laid out, which can lag behind a data
            // change that has not been laid out yet.
            listener.onItemClick(v, getLayoutPosition());
        }
    }
}
