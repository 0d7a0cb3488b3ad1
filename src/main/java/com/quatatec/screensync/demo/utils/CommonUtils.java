package com.quatatec.screensync.demo.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quatatec.screensync.demo.app.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-app broadcasts, the phone's Wi-Fi address, the app's version and small text helpers.
 */
public class CommonUtils {

    private static final Pattern BRACED = Pattern.compile("\\{([^{}]*)\\}");

    /** Sends action in-app; the bundle's keys become the intent's extras. */
    public static void sendLocalBroadcast(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerLocalBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unRegisterLocalBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** The phone's Wi-Fi IPv4 address, dotted. */
    public static String getWifiAddr() {
        WifiManager wifiManager = (WifiManager) MyApp.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d",
                ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF);
    }

    /** Puts ip in place of the host of url, e.g. rtsp://127.0.0.1:8554/a → rtsp://ip:8554/a. */
    public static String replaceString(String url, String ip) {
        int start = url.indexOf("://") + 3;
        int end = start;
        while (end < url.length() && url.charAt(end) != ':' && url.charAt(end) != '/') {
            end++;
        }
        return url.substring(0, start) + ip + url.substring(end);
    }

    /** The texts inside each pair of braces: "{a}{b}" gives [a, b]. */
    public static List<String> extractMessage(String message) {
        List<String> list = new ArrayList<>();
        Matcher matcher = BRACED.matcher(message);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        return list;
    }

    public static String getPackageName() {
        return MyApp.getContext().getPackageName();
    }

    /** Whether the process of packageName is in the foreground. */
    public static boolean isTop(String packageName) {
        ActivityManager am = (ActivityManager) MyApp.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(MyApp.getContext());
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** "1.2.3" gives 123; a name without digits gives 0. */
    public static int versionNameToCode(String versionName) {
        String digits = versionName.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int dip2px(float dp) {
        float density = MyApp.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
