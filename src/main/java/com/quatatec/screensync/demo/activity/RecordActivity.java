/*
 * Starts and stops a remote screen recording and shows how long it has been running. The recording
 * state is kept in shared preferences under "Record", and the start time in wall-clock millis
 * under "recordtime", so the screen can be left and reopened. initListener reads both values to
 * restore the labels and to rebuild the chronometer from the elapsed time. Tapping the toggle text
 * either sends a "record start" message over the inherited socketClient or opens
 * showStopRecordDialog. That dialog's confirm button sends "record end" and clears the stored
 * flag.
 */
package com.quatatec.screensync.demo.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.socket.bean.OtherBean;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

import java.util.Date;

/**
 * 录屏技术
 * 判断sp中record的参数
 * true 表示正在录屏
 * false 表示没在录屏状态
 * 状态切换 底部文字 顶部文字
 */
public class RecordActivity extends BaseActivity{
    TextView recordToggleText;
    ImageView recordIcon;
    View settingsButton;
    View backButton;
    TextView statusLabel;
    Chronometer recordTimer;
    private boolean recording = false;
    private boolean pendingFlag = false;

    @Override
    protected void initView() {
        recordIcon = findViewById(R.id.image_activity_record_icon);
        recordToggleText = findViewById(R.id.tv_activity_record_text);
        settingsButton = findViewById(R.id.activity_scan_settings);
        backButton = findViewById(R.id.update_back);
        recordTimer = findViewById(R.id.chronometer_activity_record);
        statusLabel = findViewById(R.id.tv_bottom_reading_prompt);
    }

    @Override
    protected void initListener() {
        // State is restored from preferences rather than from fields because the flag outlives
        // this activity. When no key has been stored yet, it reads false.
        recording = SharedPreUtils.getInstance().getBoolean("Record",false);
        if (!recording) {
            recordToggleText.setText("开始录屏");
            statusLabel.setText("准备录制");
            //预备录制
        }else {
            //正在录制
            recordToggleText.setText("结束录屏");
            statusLabel.setText("正在录制");
            // Expects "recordtime" to hold the decimal millis string written by the start click.
            // After the screen is recreated, this is the only record of when the recording began.
            Date date = new Date(Long.parseLong(SharedPreUtils.getInstance().getString("recordtime")));
            Date date1 = new Date(System.currentTimeMillis());
            long elapsed=date1.getTime()-date.getTime();
            // The chronometer shows elapsedRealtime minus its base, so moving the base back by the
            // elapsed wall time continues the count. For example, a recording started 90000 ms ago
            // shows 01:30 at once.
            recordTimer.setBase(SystemClock.elapsedRealtime()-elapsed);
            // Whole hours elapsed, fixed into the format prefix once here and not updated while
            // ticking; e.g. 90000 ms gives 0 and the prefix "00:".
            int hour = (int) ((SystemClock.elapsedRealtime() - recordTimer.getBase()) / 1000 / 60 / 60);
            recordTimer.setFormat("0"+String.valueOf(hour)+":%s");
            recordTimer.start();
        }
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SettingActivity.class);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recordToggleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored flag rather than the recording field. That field is set only in
                // initListener and is not updated by either click path.
                boolean storedRecording = SharedPreUtils.getInstance().getBoolean("Record",false);
                if (!storedRecording){
                    recordToggleText.setText("结束录屏");
                    statusLabel.setText("正在录制");
                    // Tells the other end to start before the local flag and start time are
                    // stored.
                    socketClient.send(new OtherBean("record", "start", "pc",""));
                    SharedPreUtils.getInstance().putBoolean("Record",true);
                    Log.e("taotao", "onClickss: "+System.currentTimeMillis() );
                    // Stores the wall-clock start time that initListener reads back. The
                    // chronometer base is measured on SystemClock.elapsedRealtime, a different
                    // clock, so the wall-clock value is what gets kept.
                    SharedPreUtils.getInstance().putString("recordtime", String.valueOf(System.currentTimeMillis()));
                    //计时归零
                    recordTimer.setBase(SystemClock.elapsedRealtime());
                    // The base was set to now on the line above, so the difference is about 0 and
                    // the prefix becomes "00:".
                    int hour = (int) ((SystemClock.elapsedRealtime() - recordTimer.getBase()) / 1000 / 60);
                    recordTimer.setFormat("0"+String.valueOf(hour)+":%s");
                    recordTimer.start();
                }else {
                    //出现dialog弹框是否要停止播放录屏
                    //如果是，发送消息给目标设备停止录屏
                   showStopRecordDialog(false);
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void initLayout(Bundle b) {
        // Lets the content draw under the status and navigation bars, which are then made
        // transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_record);
    }
    /**
     * Confirming sends "record end", clears the stored "Record" flag and resets the labels and the
     * timer. Cancelling only dismisses the dialog and leaves the recording running.
     */
    public void showStopRecordDialog(final boolean force){
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View inflate = getLayoutInflater().inflate(R.layout.dialog_enable_accessibility, null);
        //取消按钮
        View cancelTextView = inflate.findViewById(R.id.tv_toast_cancle);
        //确定按钮
        TextView confirmTextView = inflate.findViewById(R.id.tv_toast_join);
        TextView promptText= inflate.findViewById(R.id.tv_prompt_box);
        promptText.setText("您确定要停止录屏吗？");
        confirmTextView.setText("结束");
        // Zero spacing lets the inflated layout fill the dialog's frame.
        dialog.setView(inflate, 0, 0, 0, 0);
        dialog.show();
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取消录制
                dialog.dismiss();
            }
        });
        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //结束录制
                socketClient.send(new OtherBean("record", "end", "pc",""));
                // With the flag cleared, the next toggle tap takes the start branch and the next
                // initListener shows the idle labels.
                SharedPreUtils.getInstance().putBoolean("Record",false);
                recordToggleText.setText("开始录屏");
                statusLabel.setText("准备录制");
                dialog.dismiss();
                recordTimer.stop();
                // Sets the stopped timer back to zero on screen. The start branch sets its own
                // base again when recording resumes.
                recordTimer.setBase(SystemClock.elapsedRealtime());
            }
        });
    }
}
