package com.quatatec.screensync.demo.app;

import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;

import com.quatatec.screensync.demo.data.DbManager;

/**
 * The application: keeps itself and its context for the helpers that take no Context, the
 * upload-record store, and the remote-control crop rect and scales that PlayerActivity writes and
 * the doodle view reads.
 */
public class MyApp extends Application {

    private static MyApp instance;
    private static Context context;

    // Where the remote picture sits in the player view; null until the video is shown.
    private static RectF cropRect;
    // Remote pixels per view pixel.
    private static float widthScale = 1f;
    private static float heightScale = 1f;

    private DbManager dbManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
    }

    public static MyApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    /** The phone's name as the receiver shows it. */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    public synchronized DbManager getDbManager() {
        if (dbManager == null) {
            dbManager = new DbManager(this);
        }
        return dbManager;
    }

    public DbManager getRecordDao() {
        return getDbManager();
    }

    public static RectF getCropRect() {
        return cropRect;
    }

    public static void setCropRect(RectF rect) {
        cropRect = rect;
    }

    public static float getWidthScale() {
        return widthScale;
    }

    public static void setWidthScale(float scale) {
        widthScale = scale;
    }

    public static float getHeightScale() {
        return heightScale;
    }

    public static void setHeightScale(float scale) {
        heightScale = scale;
    }
}
