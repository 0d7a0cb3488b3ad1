/*
 * Static getters that return fields of android.os.Build unchanged: the running device's SDK level,
 * manufacturer, brand and model.
 */
package com.quatatec.screensync.Utils;

import android.os.Build;

public class DevicesUtils {

    /**
     * 手机SDK版本
     */
    public static int getSdkVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * 手机制造商 如小米
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 手机品牌 如HUAWEI
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 手机型号
     */
    public static String getModel() {
        return Build.MODEL;
    }
}
