/*
 * Main control screen while the phone's screen is being pushed. It shows the saved device name,
 * three quality options that each broadcast their choice, and several exit paths, all of which
 * hide the float window and finish. ScreenPushStatus, read in initListener, decides whether
 * turning the screen off, or pausing on a Meizu ROM, starts the RTSP connection-check thread;
 * turning the screen on stops and drops that thread. Both an RTSP-client disconnection broadcast
 * and onDestroy send stopScreenSend over the socket, stop the recording service, clear
 * ScreenPushStatus and hide the float window. The SoftCode preference chooses which service class
 * is stopped.
 */
package com.quatatec.screensync.demo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.Utils.DevicesUtils;
import com.quatatec.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.quatatec.screensync.cast.ScreenRecordService;
import com.quatatec.screensync.demo.Notifications;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.floatwindow.FloatWindowInstance;
import com.quatatec.screensync.demo.rtspConnection.rtspClientConnectionCheckThread;
import com.quatatec.screensync.demo.socket.bean.ScreenBean;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.FloatWindowPermission;
import com.quatatec.screensync.demo.utils.HuaweiBackgroundPermission;
import com.quatatec.screensync.demo.utils.SharedPreUtils;
import com.quatatec.screensync.demo.widget.ExitScreenDialog;
import com.quatatec.screensync.demo.widget.HuaweiOpenPermissionDialog;

public class MainActivity extends BaseActivity {
    private View settingsButton;
    private View exitButton;
    private ExitScreenDialog exitDialog;
    private TextView nameText;
    private TextView closeText;
    private ArrayAdapter<CharSequence> spinnerAdapter;
    private LinearLayout saveFlowLayout;
    private LinearLayout smoothLayout;
    private LinearLayout hdLayout;
    private ImageView saveFlowCheck;
    private ImageView smoothCheck;
    private ImageView hdCheck;
    /**
     * Created in initListener. stopRecordService calls cancel on it, so that method needs
     * initListener to have run first.
     */
    private Notifications notifications;
    /**
     * Assigned only in initListener in this class. It is a one-time snapshot of the
     * ScreenPushStatus preference.
     */
    private boolean screenPushing = false;
    /**
     * At most one check thread is referenced at a time. Because a Java Thread can be started only
     * once, a terminated one is replaced with a new instance rather than restarted.
     */
    private rtspClientConnectionCheckThread connectionCheckThread;
    /**
     * The inverse of the SoftCode preference. true stops ScreenRecordSaveFileAndPushService and
     * false stops ScreenRecordService.
     */
    private boolean useSaveFileService = true;
    private ProgressDialog progressDialog;

    private HuaweiOpenPermissionDialog permissionDialog;


    @Override
    protected void initView() {
        closeText = findViewById(R.id.closeText);
        exitButton = findViewById(R.id.exitButtonView);
        settingsButton = findViewById(R.id.settingsView);
        saveFlowLayout = findViewById(R.id.saveFlowLayout);
        smoothLayout = findViewById(R.id.smoothLayout);
        hdLayout = findViewById(R.id.hdLayout);

        nameText = findViewById(R.id.nameText);
        saveFlowCheck = findViewById(R.id.saveFlowCheck);
        smoothCheck = findViewById(R.id.smoothCheck);
        hdCheck = findViewById(R.id.hdCheck);
        nameText.setText(SharedPreUtils.getInstance().getString("name"));
        // The dialog's confirm action hides the float window and then finishes the activity.
        exitDialog = new ExitScreenDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                FloatWindowInstance.hide();
                finish();
            }
        });


        permissionDialog = new HuaweiOpenPermissionDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                // On Android O and later this opens the boot-manager page, and on older versions
                // the screen-lock kill-manager page. If either call throws, the app-detail page
                // opens instead.
                if (DevicesUtils.getSdkVersion() >= Build.VERSION_CODES.O) {
                    try {
                        HuaweiBackgroundPermission.huaweiJumpBootManager(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                        /**
                         * 打开应用
                         */
                        HuaweiBackgroundPermission.huaweiJumpAppDetail(mContext);
                    }

                } else {
                    try {
                        HuaweiBackgroundPermission.huaweiJumpScreenLockKillManager(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                        /**
                         * 打开应用详情
                         */
                        HuaweiBackgroundPermission.huaweiJumpAppDetail(mContext);
                    }
                }
            }
        });
        spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.home_spinner_values,
                android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    protected void initListener() {
        // Left in the NEW state, so a later screen-off or Meizu pause starts this instance instead
        // of creating another.
        connectionCheckThread = new rtspClientConnectionCheckThread(mContext);
        screenPushing = SharedPreUtils.getInstance().getBoolean("ScreenPushStatus", false);

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("transit_intent");
        filter1.addAction("rtspClientDisconnetion");
        // The two app-internal actions go through LocalBroadcastManager. Screen on and off are
        // system broadcasts that can only be received by a receiver registered in code, so they
        // use registerReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(transitReceiver, filter1);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, filter);

        notifications = new Notifications(getApplicationContext());
        // Read here rather than when the service is stopped, so a change to SoftCode after this
        // point does not change which service is stopped.
        useSaveFileService = !SharedPreUtils.getInstance().getBoolean("SoftCode", false);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SettingActivity.class);
            }
        });

        saveFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three quality rows broadcasts its own action with null data and
                // shows only its own check mark, hiding the other two.
                CommonUtils.sendLocalBroadcast(MyApp.getContext(), "省流", null);
                saveFlowCheck.setVisibility(View.VISIBLE);
                smoothCheck.setVisibility(View.INVISIBLE);
                hdCheck.setVisibility(View.INVISIBLE);
            }
        });

        smoothLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFlowCheck.setVisibility(View.INVISIBLE);
                smoothCheck.setVisibility(View.VISIBLE);
                hdCheck.setVisibility(View.INVISIBLE);
                CommonUtils.sendLocalBroadcast(MyApp.getContext(), "流畅", null);
            }
        });

        hdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFlowCheck.setVisibility(View.INVISIBLE);
                smoothCheck.setVisibility(View.INVISIBLE);
                hdCheck.setVisibility(View.VISIBLE);
                CommonUtils.sendLocalBroadcast(MyApp.getContext(), "高清", null);
            }
        });

        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // progressDialog is never assigned in this class, so this block runs only if
                // something else sets it.
                if (progressDialog != null) {
                    progressDialog.setMessage("正在关闭中");
                    progressDialog.show();
                    progressDialog.dismiss();
                }

                FloatWindowInstance.hide();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the exit confirmation instead of finishing straight away.
        showExitDialog();
    }

    @Override
    public void onDestroy() {
        // Teardown: stop the check thread, tell the peer to stop via stopScreenSend, stop the
        // recording service, clear the push flag and hide the window. After that, both receivers
        // registered in initListener are unregistered.
        if (connectionCheckThread != null) {
            connectionCheckThread.stopChecking();
        }
        socketService.sendData(new ScreenBean("stopScreenSend"));
        stopRecordService();
        SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", false);

        FloatWindowInstance.hide();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transitReceiver);
        unregisterReceiver(screenStateReceiver);
        super.onDestroy();
    }

    /**
     * Stopping is requested by starting the chosen service with the "nativeStop" action, not by
     * stopService. The push notification is cancelled at the same time.
     */
    private void stopRecordService() {
        Intent serviceIntent = null;
        if (useSaveFileService) {
            serviceIntent = new Intent(this, ScreenRecordSaveFileAndPushService.class);
        } else {
            serviceIntent = new Intent(this, ScreenRecordService.class);
        }
        serviceIntent.setAction("nativeStop");
        startService(serviceIntent);
        notifications.cancel();
    }

    private BroadcastReceiver transitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both branches run through runOnUiThread, so the float window and socket calls happen
            // on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String sub = intent.getAction();
                    // transit_intent switches the float window to its tool view if the window
                    // exists. rtspClientDisconnetion runs the same stop steps as onDestroy but
                    // keeps the activity open and the receivers registered.
                    if (sub.equals("transit_intent")) {
                        FloatWindowInstance.switchToToolIfCreated();
                    } else if (sub.equals("rtspClientDisconnetion")) {
                        socketService.sendData(new ScreenBean("stopScreenSend"));
                        stopRecordService();
                        SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", false);
                        FloatWindowInstance.hide();
                    }
                }
            });
        }
    };


    public void showExitDialog() {
        // A new dialog is built on every call. Its view is set with zero spacing on all four
        // sides, and the button listeners are attached after show().
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_exit, null);
        View noView = view.findViewById(R.id.closeButton);
        View yesView = view.findViewById(R.id.exitButton);
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        yesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FloatWindowInstance.hide();
                finish();
            }
        });
    }


    @Override
    protected void setupContentView(Bundle savedInstanceState) {
        // The content is laid out behind the status and navigation bars, and both bars are
        // transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_main);
    }

    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks on the receiver object itself, so two screen events handled by this receiver
            // never run this block at the same time.
            synchronized (this) {
                // Turning the screen on stops the check thread and drops the reference. The next
                // screen-off creates a new one.
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    if (connectionCheckThread != null) {
                        connectionCheckThread.stopChecking();//停掉检测常连接是否断开的线程
                        connectionCheckThread = null;
                    }
                }
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // A check thread is only ensured while the screen-push flag read in
                    // initListener is true.
                    if (screenPushing) {
                        // A missing or finished check is replaced, a new one started, a running one left alone.
                        if (connectionCheckThread == null || connectionCheckThread.getState() == Thread.State.TERMINATED) {
                            connectionCheckThread = new rtspClientConnectionCheckThread(context);
                            connectionCheckThread.start();
                        } else if (connectionCheckThread.getState() == Thread.State.NEW) {
                            connectionCheckThread.start();
                        }
                    }
                }
            }
        }
    };

    /**
     * 魅族系统退到后台时启动连接检测线程
     */
    @Override
    public void onPause() {
        super.onPause();
        // On Meizu ROMs, leaving the foreground gets the same check-thread handling as a
        // screen-off event.
        if (FloatWindowPermission.checkIsMeizuRom()) {
            if (screenPushing) {
                // A missing or finished check is replaced, a new one started, a running one left alone.
                if (connectionCheckThread == null || connectionCheckThread.getState() == Thread.State.TERMINATED) {
                    connectionCheckThread = new rtspClientConnectionCheckThread(mContext);
                    connectionCheckThread.start();
                } else if (connectionCheckThread.getState() == Thread.State.NEW) {
                    connectionCheckThread.start();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the streamer library whether the RTSP client is still connecting.
        boolean rtspStatus = StreamerLibrary.rtspClientIsConnecting();
        if (!rtspStatus) {
            if (screenPushing) {
            }
        }
    }
}
