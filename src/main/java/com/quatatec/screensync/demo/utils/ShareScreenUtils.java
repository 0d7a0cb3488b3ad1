package com.quatatec.screensync.demo.utils;

import android.content.Context;
import android.content.Intent;

import com.quatatec.screensync.cast.QuatatecLoacalFilePushService;

/**
 * Starts and stops the local file push service.
 */
public class ShareScreenUtils {

    /** Pushes the file at path over RTSP under title. */
    public static void startFilePushRTSPServer(Context context, String path, String title) {
        Intent intent = new Intent(context, QuatatecLoacalFilePushService.class);
        intent.putExtra("localFilePath", path);
        intent.putExtra("localFileIndexPath", title);
        context.startService(intent);
    }

    public static void stopFilePush(Context context) {
        Intent intent = new Intent(context, QuatatecLoacalFilePushService.class);
        intent.setAction("localFileStop");
        context.startService(intent);
    }
}
