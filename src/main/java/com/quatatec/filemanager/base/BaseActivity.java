/*
 * Base for the app's activities: onCreate removes the title bar, locks the screen to portrait,
 * inflates the layout that the subclass returns from getLayoutId, tints the status bar, and only
 * then calls initView, so subclasses can look up views from their layout.
 */
package com.quatatec.filemanager.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.quatatec.filemanager.R;
import com.quatatec.filemanager.utils.StatusBarUtil;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why this comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(getLayoutId());
        StatusBarUtil.setStatusBarColor(this, R.color.operational_top,false);
        initView();
    }

    public  abstract int getLayoutId();

    public abstract void initView();
}
