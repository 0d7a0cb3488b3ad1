/*
 * Static help screen opened from the scan screen's tip entry. It sets the activity_what layout and
 * colours the status bar with the primary colour.
 */
package com.quatatec.screensync.demo.activity;

import android.os.Bundle;

import com.quatatec.filemanager.utils.StatusBarUtil;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.base.BaseActivity;

public class WhatLianJieActivity extends BaseActivity {
    @Override
    protected void initLayout(Bundle b) {
        setContentView(R.layout.activity_what);
        StatusBarUtil.setStatusBarColor(this, R.color.colorPrimary, false);
    }
}
