/*
 * Shows an array of ARGB colors as a grid of circle swatches and reports the tapped swatch's index
 * to a listener. Each item is inflated from a layout holding a ColorCircleView, gets its color
 * when bound, and the index it reports points into the same array the caller passed in.
 */
package com.quatatec.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.quatatec.screensync.demo.R;

public class ColorSelectAdapter extends RecyclerView.Adapter<ColorSelectAdapter.MyHolder> {

    private int[] colors;

    private Context context;

    private OnItemClickListener listener;

    public ColorSelectAdapter(Context context, int[] colors, OnItemClickListener listener) {
        this.context = context;
        this.colors = colors;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null array yields an empty list.
        return colors != null ? colors.length : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        holder.circleView.setColor(colors[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's current adapter position at click time rather than the
                // position passed to this bind; with a null listener a tap does nothing.
                if (null != listener)
                    listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_view_color_select_popup_window, null);
        return new MyHolder(view);
    }

    class MyHolder extends RecyclerView.ViewHolder {
        ColorCircleView circleView;
        MyHolder(@NonNull View itemView) {
            super(itemView);
            circleView = itemView.findViewById(R.id.ccv);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int idx);
    }
}
