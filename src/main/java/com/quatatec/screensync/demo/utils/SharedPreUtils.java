package com.quatatec.screensync.demo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatatec.screensync.demo.app.MyApp;

/**
 * The app's settings in one preferences file. getString gives "" for a missing key.
 */
public class SharedPreUtils {

    private static final String FILE_NAME = "screensync";
    private static SharedPreUtils instance;

    private final SharedPreferences sp;

    private SharedPreUtils(Context context) {
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreUtils getInstance() {
        if (instance == null) {
            instance = new SharedPreUtils(MyApp.getContext());
        }
        return instance;
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }
}
