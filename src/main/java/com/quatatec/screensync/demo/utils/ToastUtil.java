package com.quatatec.screensync.demo.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quatatec.screensync.demo.app.MyApp;

/**
 * Short toasts from any thread, shown on the main thread with the app context.
 */
public class ToastUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showToast(final String text) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApp.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
