package com.quatatec.screensync.demo.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quatatec.screensync.demo.floatwindow.PermissionUtil;

/**
 * The overlay permission on Meizu's Flyme, which older versions keep in their own security app.
 */
public class FloatWindowPermission {

    public static boolean checkIsMeizuRom() {
        return Build.MANUFACTURER.equalsIgnoreCase("meizu")
                || (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme"));
    }

    public static boolean checkFloatWindowPermission(Context context) {
        return PermissionUtil.checkOverlayPermission(context);
    }

    /** Opens Flyme's permission page for this app. */
    public static void gotoMeizuPermission(Context context) {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
