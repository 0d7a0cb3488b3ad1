package com.quatatec.screensync.demo.base;

import android.view.View;

import com.quatatec.screensync.demo.socket.udp.Device;

import java.util.List;

/** A click on a row of the receiver list, with the list. */
public interface OnItemClickListeners {
    void onItemClick(View view, int position, List<Device> devices);
}
