/*
 * Remote control screen for a file that plays on another device. Buttons and seek bars send
 * VideoBean commands through socketClient to pause, continue, change volume, seek and stop. A
 * one-second Timer advances a local playback clock that drives the time label and the progress
 * bar. The timer starts with the first progress report received as a local broadcast, and from
 * then on the clock snaps to the reported remote position whenever the two drift apart by two
 * seconds or more. Leaving through the title or the back button stops the file push, sends a bare
 * VideoBean and cancels the timer.
 */
package com.quatatec.screensync.demo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.socket.bean.VideoBean;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.ShareScreenUtils;
import com.quatatec.screensync.demo.utils.ToastUtil;
import com.quatatec.screensync.demo.widget.QuatatecSeekBar;
import com.quatatec.screensync.demo.widget.XiaoniuporSeekBar;

import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点播控制界面
 */
public class AudioVideoFilePusherControlActivity extends BaseActivity {
    private final String TAG = "AVFilePusherC";
    private ImageView playPauseButton; // 播放/暂停按钮
    private ImageView volumeUpButton; // 音量加按钮
    private ImageView volumeDownButton; // 音量减按钮
    private TextView currentTimeText; // 当前时间显示
    private TextView durationText; // 总时间显示
    private QuatatecSeekBar progressBar; // 进度条
    private TextView titleText; // 标题文本
    /**
     * Starts true, so the first tap on the button sends pause.
     */
    private boolean playing = true; // 播放状态
    /**
     * Stepped by 10 between 0 and 100 by the up and down buttons; separate from volumeLevel, which
     * the popup slider uses.
     */
    private int volume = 50; // 当前音量
    private int progressBase = 0; // 进度基准值
    private int progressOffset = 0; // 进度偏移量
    /**
     * Local playback clock in seconds. positionTask advances it, and drags and remote corrections
     * overwrite it.
     */
    private int currentPosition = 0; // 当前播放位置
    private String fileId; // 文件ID
    /**
     * Last reported remote position in whole seconds; 0 means nothing usable was reported and
     * turns correction off.
     */
    private int remoteProgress; // 远程播放进度
    /**
     * Set by a drag so that the next drift check does not snap the clock back to the old remote
     * position.
     */
    private boolean needsSync; // 是否需要同步进度
    private ImageView muteButton;//静音按键
    /**
     * Guards the single schedule call, because a TimerTask can be scheduled only once and a second
     * schedule throws IllegalStateException.
     */
    private boolean timerStarted;
    /**
     * Replaced in initData by the duration from the launching intent.
     */
    private int durationSeconds = 3763;
    private PopupWindow volumePopup;
    int popupWidth;
    int popupHeight;
    /**
     * True only while the user drags progressBar, which lets onProgressChanged tell a drag from
     * the timer's own setProgress calls.
     */
    private boolean seeking;
    /**
     * Toggled by mute_button taps to choose between showing the popup and dismissing it.
     */
    private boolean popupShowing = false;

    XiaoniuporSeekBar volumeSeekBar;
    TextView volumeText;
    /**
     * Percent value the volume popup opens with; updated when a drag on its slider ends.
     */
    private int volumeLevel = 10;
    /**
     * False while paused or once the bar reaches 100; the label still refreshes each tick, but the
     * clock stops advancing.
     */
    private boolean timerRunning = true;

    private Timer positionTimer = new Timer();
    /**
     * Fires on the Timer thread every second but does all its work on the UI thread, where the
     * views and the shared time formatter are used.
     */
    private TimerTask positionTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows currentPosition + 1 before the increment, so while running the label
                    // matches the value the clock reaches on this tick.
                    currentTimeText.setText(formatTime(currentPosition + 1));
                    if (timerRunning) {
                        currentPosition++;
                    }
//同步进度
                    // A drift of two seconds or more takes the remote position, except once right
                    // after a drag, while the remote player has not yet reported the new one.
                    if (remoteProgress != 0 && (remoteProgress - currentPosition >= 2 || currentPosition - remoteProgress >= 2)) {
                        // Example: a remote position of 120 against a local 117 is a drift of 3,
                        // so the clock becomes 120; a drift of 1 is left alone.
                        if (needsSync) {
                            needsSync = false;
                        } else {
                            currentPosition = remoteProgress;
                        }
                    }
                    // Integer percentage. Example: 1881 * 100 / 3763 = 49. An unknown (zero)
                    // duration leaves the bar at 0.
                    int progress = durationSeconds > 0 ? (currentPosition * 100) / durationSeconds : 0;
                    if (AudioVideoFilePusherControlActivity.this.progressBar != null) {
                        AudioVideoFilePusherControlActivity.this.progressBar.setProgress(progress);
                    }

                }
            });
        }
    };

    /**
     * The extra is JSON whose "progressInfo" field is itself a JSON string holding "progress" in
     * milliseconds. For example, 125400 becomes 125 seconds by integer division. A malformed
     * message is only logged.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String process = intent.getStringExtra("responseSubCmd");
            try {
                JSONObject jsonObject = new JSONObject(process);
                String progressInfo = jsonObject.getString("progressInfo");
                JSONObject jsonObject2 = new JSONObject(progressInfo);
                int progress = jsonObject2.getInt("progress");
                remoteProgress = progress / 1000;
                if (!timerStarted) {
                    // The first report starts the clock at once, then it ticks every 1000 ms.
                    positionTimer.schedule(positionTask, 0, 1000);
                    timerStarted = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title://退出
                // Same exit sequence as onBackPressed.
                ShareScreenUtils.stopFilePush(context);
                socketClient.send(new VideoBean());
                if (positionTimer != null) {
                    positionTimer.cancel();
                }
                finish();
                break;


            case R.id.play_pause_button:
                // The state is flipped first and then the command for the new state is sent;
                // pausing also freezes the local clock.
                playing = !playing;
                if (playing) {
                    socketClient.send(new VideoBean(fileId,"continue"));
                    playPauseButton.setImageResource(R.mipmap.ic_pause);
                    timerRunning = true;
                } else {
                    socketClient.send(new VideoBean(fileId,"pause"));
                    playPauseButton.setImageResource(R.mipmap.ic_play);
                    timerRunning = false;
                }
                break;


            case R.id.volume_up_button:
                if (volume < 100) {
                    // From the starting volume of 50, five taps reach 100. After that no command
                    // is sent, and a toast is shown instead.
                    volume += 10;
                    if (volume >= 100) {
                        volume = 100;
                    }
                    socketClient.send(new VideoBean(fileId,volume));
                } else {
                    ToastUtil.showToast("音量已开到最大");
                }

                break;
            case R.id.volume_down_button:
                if (volume > 0) {
                    volume -= 10;
                    if (volume <= 0) {
                        volume = 0;
                    }
                    socketClient.send(new VideoBean(fileId,volume));
                } else {
                    ToastUtil.showToast("音量已开到最小");
                }

                break;



            case R.id.mute_button://静音按钮
                if (!popupShowing) {
                    showVolumePopup(v);
                } else {
                    volumePopup.dismiss();
                    popupShowing = false;
                }
                break;

        }
    }

    @Override
    protected void initListeners() {

        setOnClickListeners(this, playPauseButton, volumeUpButton, volumeDownButton, titleText, muteButton);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (seeking) {
                    // Maps percent to seconds. For example, 50 with 3763 s gives 188150 / 100 =
                    // 1881 s, which is shown in the drag popup and written straight to the clock.
                    int newPosition = (durationSeconds * progressValue) / 100;
                    currentPosition = newPosition;
                    progressBar.showPopup(formatTime(newPosition));
                    needsSync = true;
                } else {
                    // The timer's setProgress calls also land here, since seeking is false outside
                    // a drag.
                    progressBar.dismissPopup();
                }
                // Reaching 100 holds the local clock; moving back below 100 lets it run again
                // unless playback is paused.
                timerRunning = playing && progressValue < 100;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the target and the duration in milliseconds. For example, a release at 50
                // with 3763 s sends "1881000" and 3763000.
                int value = (seekBar.getProgress() * durationSeconds) / 100;
                socketClient.send(new VideoBean(fileId,String.valueOf(value * 1000), durationSeconds * 1000));
                seeking = false;
                progressBar.dismissPopup();
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        needsSync = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS");
        // Registered on the application context and unregistered in onDestroy.
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getContext(), progressReceiver, intentFilter);
        fileId = getIntent().getStringExtra("fileId");
        // A duration over 1000 is taken as milliseconds and converted, so 3763000 becomes 3763. A
        // value of 1000 or less is kept as seconds, and a missing extra gives 0, which holds the
        // progress bar at 0.
        durationSeconds = getIntent().getIntExtra("duration", 00);
        if (durationSeconds > 1000) {
            durationSeconds = durationSeconds / 1000;
        }
        seeking = false;


        currentTimeText.setText(formatTime(0)); // 初始化当前时间为0

        durationText.setText(formatTime(durationSeconds));
        titleText.setText(getIntent().getStringExtra("name"));

    }

    @Override
    protected void setContentLayout(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, so it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Hides the navigation bar; IMMERSIVE keeps it hidden until the user swipes from the
        // screen edge.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().setAttributes(params);
        setContentView(R.layout.activity_audio_video_control);
    }

    @Override
    protected void initViews() {
        playPauseButton = findViewById(R.id.play_pause_button);
        volumeUpButton = findViewById(R.id.volume_up_button);
        volumeDownButton = findViewById(R.id.volume_down_button);
        currentTimeText = findViewById(R.id.current_time);
        durationText = findViewById(R.id.duration);
        progressBar = findViewById(R.id.progress_bar);
        titleText = findViewById(R.id.tv_title);
        muteButton = findViewById(R.id.mute_button);
    }
    @Override
    protected void onDestroy() {
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getContext(), progressReceiver);
        // Stops the clock so that no UI update is posted after destruction.
        positionTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        ShareScreenUtils.stopFilePush(context);
        socketClient.send(new VideoBean());
        if (positionTimer != null) {
            positionTimer.cancel();
        }
        finish();
    }

    private void showVolumePopup(View anchorView) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.for_pop_volume_set, null);
        volumePopup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);


        volumePopup.setBackgroundDrawable(new BitmapDrawable());
        volumePopup.setFocusable(false);

        // Measured before showing, so the popup's size is known when placing it above the anchor.
        popupView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        popupWidth = popupView.getMeasuredWidth();
        popupHeight = popupView.getMeasuredHeight();

        volumeSeekBar = popupView.findViewById(R.id.seek_bar_vertical);
        volumeText = popupView.findViewById(R.id.tv_volume);

        volumeSeekBar.setProgress(volumeLevel);
        volumeText.setText(volumeLevel + "%");

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeText.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the mute icon is chosen from the level, the level is sent, and
                // volumeLevel keeps it so the next popup opens at it.
                if (seekBar.getProgress() == 0){
                    muteButton.setImageResource(R.mipmap.ic_muted);
                }else {
                    muteButton.setImageResource(R.mipmap.ic_volume);
                }
                socketClient.send(new VideoBean(fileId,seekBar.getProgress()));
                volumeText.setText(seekBar.getProgress() + "%");
                volumeLevel = seekBar.getProgress();
            }
        });
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);


        // Centers the popup over the anchor with its bottom at the anchor's top. For example, an
        // anchor at x 500 with width 80 and a popup 120 wide give x = 500 + 40 - 60 = 480.
        volumePopup.showAtLocation(anchorView, Gravity.NO_GRAVITY,
                location[0] + anchorView.getWidth() / 2 - popupWidth / 2,
                location[1] - popupHeight);

        popupShowing = true;

    }

    private StringBuilder timeBuilder = new StringBuilder();
    private Formatter timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
    private final Object[] timeArgs = new Object[3];

    /**
     * Splits seconds into hours, minutes and seconds for the time_format string resource; for
     * example, 3763 gives 1, 2 and 43.
     */
    private String formatTime(int seconds) {
        String format = getString(R.string.time_format);
        // The Formatter appends to timeBuilder, so the builder is cleared first. The builder and
        // the argument array are reused across calls, and every caller runs on the UI thread.
        timeBuilder.setLength(0);
        timeArgs[0] = seconds / 3600;
        int left = seconds % 3600;
        timeArgs[1] = left / 60;
        left %= 60;
        timeArgs[2] = left % 60;
        String ret = timeFormatter.format(format, timeArgs).toString();
        ret = ret.trim();
        return ret;
    }

}
