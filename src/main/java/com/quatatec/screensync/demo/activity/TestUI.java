/*
 * Test screen that only sets the test_ui layout as its content, binding no views or listeners.
 */
package com.quatatec.screensync.demo.activity;

import android.os.Bundle;

import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.base.BaseActivity;

public class TestUI extends BaseActivity {

    @Override
    protected void initLayout(Bundle b) {
        setContentView(R.layout.test_ui);
    }
}
