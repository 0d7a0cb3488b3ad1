package com.quatatec.screensync.demo.floatwindow;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of tagged floating windows. A Builder describes one window; build() registers it
 * under its tag, and get(tag) returns it, or null while no window has that tag.
 */
public class FloatWindow {

    private static final Map<String, IFloatWindow> windows = new HashMap<>();

    public static IFloatWindow get(String tag) {
        return windows.get(tag);
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        Context context;
        View view;
        int x;
        int y;
        int width = WindowManager.LayoutParams.WRAP_CONTENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        /** 1 keeps the window where it is placed, 2 lets the user drag it. */
        int moveType = 1;
        String tag;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * Type 0 measures the ratio against the screen width, type 1 against the screen height.
         */
        private int size(int type, float ratio) {
            return (int) ((type == 0 ? Util.getScreenWidth(context) : Util.getScreenHeight(context)) * ratio);
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setX(int type, float ratio) {
            x = size(type, ratio);
            return this;
        }

        public Builder setY(int type, float ratio) {
            y = size(type, ratio);
            return this;
        }

        public Builder setWidth(int type, float ratio) {
            width = size(type, ratio);
            return this;
        }

        public Builder setHeight(int type, float ratio) {
            height = size(type, ratio);
            return this;
        }

        public Builder setMoveType(int moveType) {
            this.moveType = moveType;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public void build() {
            windows.put(tag, new IFloatWindowImpl(this));
        }
    }
}
