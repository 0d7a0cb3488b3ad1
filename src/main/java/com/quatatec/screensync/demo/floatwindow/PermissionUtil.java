/*
 * Checks whether the app may draw overlay windows, choosing the method by Android version. Below
 * API 23 it asks AppOpsManager through reflection. From API 23 it uses Settings.canDrawOverlays.
 * checkOverlayPermission alone treats API 26 differently: there it probes by adding and then
 * removing a zero-size overlay view. hasOverlayPermission has no such special case.
 */
package com.quatatec.screensync.demo.floatwindow;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class PermissionUtil {
    static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : hasOpPermission(context);
    }

    /**
     * Calls AppOpsManager's checkOp(int, int, String) through reflection, passing the calling uid
     * and the package name. Any exception, such as the method not being found, leaves the result
     * false.
     */
    static boolean hasOpPermission(Context context) {
        boolean result = false;
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method dispatchMethod = AppOpsManager.class
                    .getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            int mode = ((Integer) dispatchMethod
                    .invoke(manager, new Object[]{24, Binder.getCallingUid(), context.getApplicationContext().getPackageName()}))
                    .intValue();
            // Only MODE_ALLOWED counts as granted. Every other mode returns false.
            if (mode == AppOpsManager.MODE_ALLOWED) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean checkOverlayPermission(Context context) {
        // Only SDK 26 exactly takes the probe path. 27 and later go straight to canDrawOverlays.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return hasOverlayPermissionO(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else {
            return hasOpPermission(context);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static boolean hasOverlayPermissionO(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return false;
            }
            View viewToAdd = new View(context);
            WindowManager.LayoutParams params;
            // From O, overlay windows must use TYPE_APPLICATION_OVERLAY. Below that, the older
            // TYPE_SYSTEM_ALERT is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSPARENT);
            } else {
                params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSPARENT);
            }
            viewToAdd.setLayoutParams(params);
            wm.addView(viewToAdd, params);
            wm.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            LogUtil.logError("hasPermissionForO e:" + e.toString());
            return false;
        }
    }
}
