package com.quatatec.zxinglibrary.bean;

import java.io.Serializable;

/**
 * Options for CaptureActivity, passed as the Serializable extra "zxingConfig".
 */
public class ZxingConfig implements Serializable {
    /** Whether the bar under the preview (the flashlight switch) is shown. */
    private boolean showbottomLayout = true;

    public boolean isShowbottomLayout() {
        return showbottomLayout;
    }

    public void setShowbottomLayout(boolean showbottomLayout) {
        this.showbottomLayout = showbottomLayout;
    }
}
