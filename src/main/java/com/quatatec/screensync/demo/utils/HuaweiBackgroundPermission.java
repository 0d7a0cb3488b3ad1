package com.quatatec.screensync.demo.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the pages where EMUI lets an app run in the background. The first two throw when the
 * page is missing; the callers then fall back to the app's detail page.
 */
public class HuaweiBackgroundPermission {

    private static final String MANAGER = "com.huawei.systemmanager";

    /** EMUI 8+: the app launch manager. */
    public static void huaweiJumpBootManager(Context context) {
        open(context, MANAGER + ".startupmgr.ui.StartupNormalAppListActivity");
    }

    /** Before EMUI 8: the apps kept when the screen locks. */
    public static void huaweiJumpScreenLockKillManager(Context context) {
        open(context, MANAGER + ".optimize.process.ProtectActivity");
    }

    public static void huaweiJumpAppDetail(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void open(Context context, String activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(MANAGER, activity));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
