/*
 * Two-method callback that reports the failure or the success of a permission step.
 */
package com.quatatec.screensync.demo.floatwindow;

public interface PermissionListener {
    void onFailure();

    void onSuccess();
}
