/*
 * Shows the app version, starts an upgrade check and keeps a single "SoftCode" on/off setting in
 * shared preferences. initData writes the version name to both labels and loads the switch state.
 * Tapping the setting row flips the field, the switch and the stored value together. mHandler
 * turns an update reply into either a browser opening the download path or a toast.
 */
package com.quatatec.screensync.demo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.quatatec.filemanager.utils.StatusBarUtil;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.SharedPreUtils;
import com.quatatec.screensync.demo.utils.ToastUtil;
import com.quatatec.screensync.demo.utils.UpdataBean;

public class SettingActivity extends BaseActivity {
    //点击字体跳转去更新的动作
    View checkUpdateButton;
    //客户反馈入口
    View feedbackButton;
    //切换开关的想法 只存数据，实现功能的时候再用
    View softCodeButton;
    SwitchCompat softCodeSwitch;
    TextView versionText;
    TextView aboutVersionText;
    private boolean softCodeEnabled;
    private int currentVersionCode;
    /**
     * Case 0 converts the reply's latest version to a code and compares it with the installed
     * version code. A null bean leaves both the version and the path empty.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    UpdataBean mResultBean = (UpdataBean) msg.obj;
                    String version = "";
                    String updataDesUrl = "";
                    if (mResultBean != null) {
                        version = mResultBean.getLastVersion();
                        updataDesUrl = mResultBean.getUpdateFilePath();
                        mResultBean.getLog();
                    }
                    int versonCode = CommonUtils.versionNameToCode(version);
                    // Only a strictly higher remote code leads to the browser, and then only when
                    // the path is non-empty. An equal or lower code shows the up-to-date toast.
                    if (versonCode > currentVersionCode) {
                        //如果线上的APP版本大于本地的时候进行更新操作
                        if (null != updataDesUrl && updataDesUrl.length() > 0) {
                            CommonUtils.openBrowser(mContext, updataDesUrl);
                        }
                    } else {
                        ToastUtil.showToast("当前已经是最新版本");
                    }
                    break;
                case 1:
                    ToastUtil.showToast("暂无信息");
                    break;
            }
        }
    };

    @Override
    protected void initView() {
        versionText = findViewById(R.id.tv_1_update_version);
        aboutVersionText = findViewById(R.id.tv_2_update_version);
        checkUpdateButton = findViewById(R.id.ll_activity_setting_checkUpdate);
        feedbackButton = findViewById(R.id.ll_activity_setting_feedback);
        softCodeButton = findViewById(R.id.ll_activity_setting_softCode);
        softCodeSwitch = findViewById(R.id.sc_activity_switch);

    }

    @Override
    protected void initData() {
        super.initData();
        //版本检测
        currentVersionCode = CommonUtils.getVersionCode();
        String head = "示例投屏工具";

        String versionName = head + " V" + CommonUtils.getVersionName(this);
        currentVersionCode = CommonUtils.getVersionCode();
        versionText.setText(versionName);
        aboutVersionText.setText(versionName);
        //开始从本地SharedPreferences中读取设置条件
        softCodeEnabled = SharedPreUtils.getInstance().getBoolean("SoftCode", false);
        softCodeSwitch.setChecked(softCodeEnabled);
    }

    @Override
    protected void initListener() {
        setOnClickListeners(this, checkUpdateButton, feedbackButton, softCodeButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_activity_setting_checkUpdate:
                //检查更新
                Beta.checkUpgrade();
                break;
            case R.id.ll_activity_setting_feedback:
                break;
            case R.id.ll_activity_setting_softCode:
                // 切换选择状态
                softCodeEnabled = !softCodeEnabled;
                softCodeSwitch.setChecked(softCodeEnabled);
                SharedPreUtils.getInstance().putBoolean("SoftCode", softCodeEnabled);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //启动onResume方法时更新界面的风格
        StatusBarUtil.setStatusBarColor(this, R.color.activity_stb,
                true);
    }

    @Override
    protected void initLayout(Bundle b) {
        setContentView(R.layout.activity_setting);
    }
}
