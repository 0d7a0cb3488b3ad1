/*
 * Defines the show/hide contract through which FloatWindowInstance drives every floating window.
 */
package com.quatatec.screensync.demo.floatwindow;

public interface IFloatWindow {
    void hide();

    void show();
}
