package com.quatatec.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.socket.udp.UdpBroadThread;

/**
 * PIN prompt for pairing with the receiver at ip. The message "fromadapter" gives the plain
 * prompt; any other message is the receiver's error and is shown. OK sends the PIN with
 * UdpBroadThread mode 2, whose answer goes to the given handler.
 */
public class DeviceDialog extends Dialog {

    public DeviceDialog(Context context, String message, final String ip, final Handler handler) {
        super(context);
        setTitle(R.string.device_dialog_title);
        setContentView(R.layout.dialog_device);
        TextView messageView = findViewById(R.id.tv_device_dialog_message);
        final EditText pinEdit = findViewById(R.id.et_device_dialog_pin);
        if (!"fromadapter".equals(message)) {
            messageView.setText(message);
        }
        findViewById(R.id.tv_device_dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UdpBroadThread(handler, 2, pinEdit.getText().toString(), ip).start();
                dismiss();
            }
        });
        findViewById(R.id.tv_device_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
