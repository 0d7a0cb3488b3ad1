/*
 * Lists courseware entries by name and shows a selection icon on one row. The adapter holds the
 * selected index: setSelectedPosition stores it and rebinds all rows. onBindViewHolder then
 * compares each position against it to show or hide the icon. A click anywhere on a row reports
 * that row's layout position to the OnItemClickListener.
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
import com.quatatec.screensync.demo.data.CoursewareInfo;

import java.util.List;

public class CourseWareAdapter extends RecyclerView.Adapter<CourseWareAdapter.ViewHolder> {
    private Context context;
    private List<CoursewareInfo> courseWares;
    private OnItemClickListener listener;
    /**
     * Defaults to 0, so the first entry shows the icon until another index is set.
     */
    private int selectedPosition = 0;///< 选中的条目

    public CourseWareAdapter(Context context, List<CoursewareInfo> courseWares, OnItemClickListener listener) {
        this.context = context;
        this.courseWares = courseWares;
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // A full rebind clears the icon from the old row as well as showing it on the new one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows rather than a crash.
        return courseWares == null ? 0 : courseWares.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(2131492961, parent, false);
        return new ViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull CourseWareAdapter.ViewHolder holder, int position) {
        holder.titleText.setText(courseWares.get(position).getName());
        // Both branches are needed because a recycled holder keeps the visibility its previous
        // binding left.
        if (selectedPosition == position) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Position-based ids only identify an entry while the list order is unchanged.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView selectedIcon;///< 选择标志图标
        TextView titleText;///< 标题

        OnItemClickListener listener;

        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            selectedIcon = itemView.findViewById(2131296355);
            titleText = itemView.findViewById(2131296726);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getLayoutPosition());
        }
    }
}
