/*
 * Collects devices as they are reported and lists each one with its name, type and IP. The adapter
 * owns its list, which starts empty. addDevice appends a device only when no listed device has the
 * same name, so repeated reports of one device give one row. Only the action button in a row is
 * clickable. Its click passes the view, the layout position and the whole device list to
 * OnItemClickListeners.
 */
package com.quatatec.screensync.demo.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatatec.screensync.demo.base.OnItemClickListeners;
import com.quatatec.screensync.demo.socket.udp.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyHolder> {
    private Context context;
    private List<Device> devices;
    private OnItemClickListeners listener;

    public DeviceAdapter(Context context, OnItemClickListeners listener) {
        this.context = context;
        // The list is created here and never reassigned, so getItemCount never actually sees null.
        this.devices = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices == null ? 0 : devices.size();
    }

    /**
     * 添加一台设备，如果已存在则忽略
     *
     * @param device 设备信息
     */
    public void addDevice(Device device) {
        // Matching is by name alone: a second device with the same name but a different IP or type
        // is dropped. A listed device whose getName returns null makes equals throw.
        for (Device temp : devices) {
            if (temp.getName().equals(device.getName())) {
                return;
            }
        }
        devices.add(device);
        // Reached only when a row was really added; duplicates return early without a refresh.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(2131492962, parent, false);
        return new MyHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        // Each device fills three lines: name, type, then IP.
        Device value = devices.get(position);
        holder.firstLineText.setText(value.getName());
        holder.secondLineText.setText(value.getType());
        holder.thirdLineText.setText(value.getIp());
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView firstLineText;///< 第一行文字：设备名称或者用户名
        TextView secondLineText;///< 第二行文字：设备类型
        TextView thirdLineText;///< 第三行文字：IP与端口
        TextView actionButton;///< 连接或已连接按钮

        OnItemClickListeners listener;

        MyHolder(View itemView, OnItemClickListeners listener) {
            super(itemView);
            this.listener = listener;
            firstLineText = itemView.findViewById(2131296732);
            secondLineText = itemView.findViewById(2131296731);
            thirdLineText = itemView.findViewById(2131296730);
            actionButton = itemView.findViewById(2131296342);
            // The listener sits on the button, not on itemView, so tapping elsewhere in the row
            // reports nothing.
            actionButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Hands over the live list, so the receiver can read devices.get(position) itself and
            // also sees devices added later.
            listener.onItemClick(v, getLayoutPosition(), devices);
        }
    }
}
