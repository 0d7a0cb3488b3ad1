/*
 * Wraps a FloatLayout configured from a builder. The first show() attaches the layout to the
 * window, and later calls only toggle its visibility.
 */
package com.quatatec.screensync.demo.floatwindow;

import android.view.View;

public class IFloatWindowImpl implements IFloatWindow {
    private boolean visible;

    private boolean firstShow = true;

    private FloatLayout layout;

    IFloatWindowImpl(FloatWindow.Builder builder) {
        this.layout = new FloatLayout(builder.context);
        this.layout.applyBuilder(builder);
    }

    @Override
    public void hide() {
        // Before the first show() the layout is not attached, so hide() does nothing. A second
        // hide in a row is also ignored.
        if (!this.firstShow && this.visible) {
            this.layout.setVisibility(View.GONE);
            this.visible = false;
        }
    }

    @Override
    public void show() {
        if (this.firstShow) {
            this.layout.addToWindow();
            this.firstShow = false;
        } else {
            if (this.visible) {
                return;
            }
            this.layout.setVisibility(View.VISIBLE);
        }
        this.visible = true;
    }
}
