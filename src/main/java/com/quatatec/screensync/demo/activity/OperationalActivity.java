/*
 * Acts as the main control screen once a server connection exists: its buttons open the feature
 * screens, and a local broadcast receiver reacts to socket and service events. initData registers
 * that receiver, starts a keep-alive foreground service and, after a 300 ms timer, sends this
 * device's registration through socketService. Screen projection first asks for the system capture
 * consent; the result starts a recording service whose screencast broadcast sends an RTSP URL to
 * the server. A file send runs in three steps: a SendFile broadcast, then the server's
 * start-transfer reply, then a connectServices worker that opens its own TCP socket, sends a JSON
 * header and streams the file. The receiver and that worker share filePath, filePushType and the
 * stream fields. Release work runs in onPause only after the exit dialog or a disconnect sets
 * releaseOnPause, and runs again in onDestroy.
 */
package com.quatatec.screensync.demo.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatec.filemanager.utils.FileUtil;
import com.quatatec.filemanager.utils.StatusBarUtil;
import com.quatatec.screensync.Utils.DevicesUtils;
import com.quatatec.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.quatatec.screensync.cast.ScreenRecordService;
import com.quatatec.screensync.demo.KeepAlive.BackgroundMusicService;
import com.quatatec.screensync.demo.NotificationRunning;
import com.quatatec.screensync.demo.Notifications;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.data.FileRecord;
import com.quatatec.screensync.demo.floatwindow.FloatWindowInstance;
import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.SocketService;
import com.quatatec.screensync.demo.socket.bean.AVFilePushBean;
import com.quatatec.screensync.demo.socket.bean.DeviceBean;
import com.quatatec.screensync.demo.socket.bean.FileSendBean;
import com.quatatec.screensync.demo.socket.bean.RemoteBean;
import com.quatatec.screensync.demo.socket.bean.ScreenBean;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.IConnectionManager;
import com.quatatec.screensync.demo.socket.server.ServerThread;
import com.quatatec.screensync.demo.utils.ByteUtil;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.FileUtils;
import com.quatatec.screensync.demo.utils.FloatWindowPermission;
import com.quatatec.screensync.demo.utils.HuaweiBackgroundPermission;
import com.quatatec.screensync.demo.utils.NoFastClickUtils;
import com.quatatec.screensync.demo.utils.ShareScreenUtils;
import com.quatatec.screensync.demo.utils.SharedPreUtils;
import com.quatatec.screensync.demo.utils.ToastUtil;
import com.quatatec.screensync.demo.widget.HuaweiOpenPermissionDialog;
import com.quatatec.screensync.demo.widget.StartUpDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationalActivity extends BaseActivity {

    private StartUpDialog startUpDialog;
    private NoFastClickUtils noFastClickUtils;
    private Notifications notificationHelper;
    private ProgressDialog progressDialog;
    private HuaweiOpenPermissionDialog huaweiPermissionDialog;
    private boolean isSend = false;
    private NotificationRunning notificationRunner;
    private Intent backgroundMusicIntent;
    private Notification runningNotification;
    /**
     * Becomes true once a DeviceBean has gone out, either the registration in
     * sendDeviceInfoToServer or the no-argument one in the exit dialog, so that onPause does not
     * send another.
     */
    private boolean deviceRegistered = false;
    /**
     * Set by the exit dialog and by the SocketDisconnection case just before finish(); onPause
     * runs its release steps only while this is true, then clears it.
     */
    private boolean releaseOnPause = false;
    private boolean released = false;
    private OperationalBroadcastReceiver receiver;
    /**
     * Guards the keep-alive teardown (stopping the background service and cancelling the running
     * notification) so that the exit dialog, onPause and onDestroy together perform it at most
     * once.
     */
    private boolean stop = false;
    /**
     * Port taken from the screencast broadcast (default 8554) and placed into the RTSP URL sent to
     * the server.
     */
    private int rtspPort;
    View exitView, settingsView, projectView, remoteControlView, cameraView,
            pptView, recordView, fileListView, drawingView, micPanel, micToggleView;
    private String filePath;
    private String filePushType;
    /**
     * Set true when a SendFile broadcast asks for a push, and false when the server's
     * start-transfer reply arrives.
     */
    private boolean filePushStarted = false;
    private TextView nameView;
    ImageView toggleIcon;
    private boolean collapsed = false;// 麦克风按键是否点击过
    /**
     * While true, further screencast broadcasts do not send the URL again; it follows the last
     * broadcast's state, true only for state 0.
     */
    private boolean castSendFlag = false;//发送屏幕投影

    /**
     * Filled from the bound socketService in onServiceBound.
     */
    private IConnectionManager mManager = null;
    /**
     * The socket and the two streams below are assigned on the connectServices worker thread and
     * may be closed from the main thread by closeFileTransferExecutor.
     */
    private Socket clientSocket;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Input stream over the file being uploaded, opened by sendFileContent.
     */
    private FileInputStream localFile;
    String message;

    /**
     * Written by buildFileHeader on the worker thread and also stored in preferences as
     * newfileMd5.
     */
    private String fileMd5;
    /**
     * A new pool is created for each start-transfer reply; closeFileTransferExecutor shuts it down
     * and clears it.
     */
    ExecutorService fileTransferThreadExecutor;
    String successip;
    /**
     * closeFileTransferThread stops this server and clears it when it is set.
     */
    private ServerThread serverThread;
    /**
     * Duration of the pushed audio or video file; only a positive value adds the duration and name
     * extras for the push control screen.
     */
    private int videoDuration;
    private String videoRotation;
    private boolean quatatecService = true;

    @Override
    protected void initListener() {
        // Routes clicks on every listed view to onClick below.
        setViewsClick(this, exitView, settingsView, projectView, remoteControlView,
                cameraView, pptView, recordView, fileListView, drawingView, micToggleView);
        // Used by handleCaptureResult to build the notification handed to the screen recording
        // service.
        notificationHelper = new Notifications(getApplicationContext());
    }

    /**
     * Shows the custom exit dialog. Cancel only dismisses it. Confirm tears down the keep-alive
     * service once, marks the socket as disconnected in preferences, sends a no-argument
     * DeviceBean, opens ScanActivity and finishes this activity.
     */
    public void showExitDialog() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        final android.app.AlertDialog dialog = builder.create();
        View dialogView = getLayoutInflater().inflate(R.layout.exit_dialog, null);
        View dialogCancelButton = dialogView.findViewById(R.id.bt_exit_dialog_cancel);
        View dialogSureButton = dialogView.findViewById(R.id.bt_exit_dialog_sure);
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogSureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!stop) {
                    // Both objects are created in initData; if either is missing, stop stays false
                    // so a later onPause or onDestroy can still attempt the teardown.
                    if (backgroundMusicIntent != null && notificationRunner != null) {
                        stopService(backgroundMusicIntent);
                        notificationRunner.cancel();
                        stop = true;
                    }
                }
                // Persisted flag that other screens read to know whether a socket session is live.
                SharedPreUtils.getInstance().putBoolean("SocketConnect", false);
                if (socketService != null) {
                    socketService.sendData(new DeviceBean());
                    // Marking the device as sent keeps onPause from sending a second DeviceBean
                    // during the finish that follows.
                    deviceRegistered = true;
                }
                SharedPreUtils.getInstance().putBoolean("Record", false);
                Intent scanIntent = new Intent(mContext, ScanActivity.class);
                // Tells ScanActivity which screen opened it.
                scanIntent.putExtra("from_activity_name", OperationalActivity.this.getClass().getSimpleName());
                startActivity(scanIntent);
                // releaseOnPause makes onPause do the release work while the activity finishes.
                releaseOnPause = true;
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Shows the confirmation dialog for screen projection, labelled with the stored device name.
     * Confirm hands off to requestScreenProjection, and the text link opens the WhatPhoneScreen
     * help screen.
     */
    public void showScreenProjectDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog screenProjectDialog = builder.create();
        View dialogView = getLayoutInflater().inflate(R.layout.screen_project_dialog, null);
        View dialogCancelButton = dialogView.findViewById(R.id.bt_exit_dialog_cancel);
        View dialogSureButton = dialogView.findViewById(R.id.bt_exit_dialog_sure);
        View dialogTextButton = dialogView.findViewById(R.id.textView_screen_dialog);
        TextView tv_name = dialogView.findViewById(R.id.tv_name);
        TextView title = dialogView.findViewById(R.id.title);
        TextView tip = dialogView.findViewById(R.id.exit_tip);
        title.setText("您确定要将此手机的屏幕投射到");
        tip.setText("因为安卓系统的安全限制，您需要同意提示的屏幕获取 权限和应用上层权限。您只需要授权一次，后续使用不 再受影响~");
        tv_name.setText(SharedPreUtils.getInstance().getString("name"));
        screenProjectDialog.setView(dialogView, 0, 0, 0, 0);
        screenProjectDialog.show();
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenProjectDialog.dismiss();
            }
        });
        dialogSureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestScreenProjection();
                screenProjectDialog.dismiss();
            }
        });
        dialogTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(WhatPhoneScreen.class);
            }
        });
    }

    /**
     * Reuses the screen projection layout for the camera feature, relabels the confirm button and
     * opens QuatatecPhysicalShowActivity on confirm.
     */
    public void showCameraProjectDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog cameraProjectDialog = builder.create();
        View dialogView = getLayoutInflater().inflate(R.layout.screen_project_dialog, null);
        View dialogCancelButton = dialogView.findViewById(R.id.bt_exit_dialog_cancel);
        View dialogTextButton = dialogView.findViewById(R.id.textView_screen_dialog);
        TextView sureprojection = dialogView.findViewById(R.id.bt_exit_dialog_sure);
        TextView name = dialogView.findViewById(R.id.tv_name);
        TextView title = dialogView.findViewById(R.id.title);
        TextView tip = dialogView.findViewById(R.id.exit_tip);
        title.setText("您确定要将此手机的摄像头投射到");
        tip.setText("您可以选择打开或者关闭MIC，也可以选择前置 或者后置摄像头");
        sureprojection.setText("投射");
        name.setText(SharedPreUtils.getInstance().getString("name"));
        cameraProjectDialog.setView(dialogView, 0, 0, 0, 0);
        cameraProjectDialog.show();
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraProjectDialog.dismiss();
            }
        });
        sureprojection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(QuatatecPhysicalShowActivity.class);
                cameraProjectDialog.dismiss();
            }
        });
        // INVISIBLE hides the help link but keeps its space in the layout, unlike GONE.
        dialogTextButton.setVisibility(View.INVISIBLE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Screen capture consent results are handled here before the base class sees them.
        handleCaptureResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Each tap first passes the NoFastClickUtils gate, so a tap that arrives too soon after the
     * previous one is dropped. The view id then picks the feature.
     */
    @Override
    public void onClick(View view) {
        if (!NoFastClickUtils.isFastClick()) {
            switch (view.getId()) {
                case R.id.root_project_mic:
                    // 展开或收起麦克风面板
                    if (collapsed) {
                        collapsed = false;
                        micPanel.setVisibility(View.GONE);
                        toggleIcon.setImageResource(2131558569);
                        break;
                    }
                    collapsed = true;
                    micPanel.setVisibility(View.VISIBLE);
                    toggleIcon.setImageResource(2131558529);
                    break;
                case R.id.tv_exit_settings:
                    openActivity(SettingActivity.class);
                    break;
                case R.id.tv_exit_quit:
                    showExitDialog();
                    break;
                case R.id.root_project_remote:
                    // The startup dialog stays visible until the REMOTE_CONTROL_RESPONSE case
                    // dismisses it.
                    startUpDialog.show();
                    socketService.sendData(new RemoteBean("remoteControl"));
                    break;
                case R.id.root_project_draw_board:
                    openActivity(DrawingBoardActivity.class);
                    break;
                case R.id.tv_file_view:
                    startActivity(new Intent(mContext, FileActivity.class));
                    break;
                case R.id.root_project_physic_show:
                    showCameraProjectDialog();
                    break;
                case R.id.root_project_record:
                    openActivity(RecordActivity.class);
                    break;
                // The same numeric id is used for projectView in initView, so this case handles
                // the screen projection button.
                case 2131296755:
                    showScreenProjectDialog();
                    break;
                case R.id.root_project_ppt_helper:
                    openActivity(PptHelperActivity.class);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Final cleanup. It stops the file server thread, repeats the guarded keep-alive teardown,
     * sends a DeviceBean, closes the database, unregisters the receiver and stops SocketService.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeFileTransferThread();
        if (!stop) {
            if (backgroundMusicIntent != null && notificationRunner != null) {
                stopService(backgroundMusicIntent);
                notificationRunner.cancel();
                stop = true;
            }
        }
        socketService.sendData(new DeviceBean());
        MyApp.getInstance().getDbManager().close();
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getContext(), receiver);
        stopService(new Intent(getApplicationContext(), SocketService.class));
    }

    @Override
    protected void onPause() {
        // Backgrounding alone keeps all connections and services running.
        super.onPause();
        // Release only runs when the activity is leaving, meaning releaseOnPause was set by the exit dialog
        // or a socket disconnect. Plain backgrounding keeps everything alive.
        if (releaseOnPause) {
            unbindSocketService();
            closeFileTransferThread();
            if (!stop) {
                if (backgroundMusicIntent != null && notificationRunner != null) {
                    stopService(backgroundMusicIntent);
                    notificationRunner.cancel();
                    stop = true;
                }
            }
            // Sends a DeviceBean only when neither the registration nor the exit dialog has sent
            // one.
            if (socketService != null && !deviceRegistered) {
                socketService.sendData(new DeviceBean());
            }
            MyApp.getInstance().getDbManager().close();
            CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getContext(), receiver);
            // Clearing the flag makes a later pause skip the release.
            releaseOnPause = false;
            released = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Checks permissions, then starts capture. On a ROM flagged by checkIsMeizuRom at API 24 or
     * lower, a missing float window permission opens its settings page and stops with a toast. On
     * a device whose brand matches the string compared below, the first call only shows the vendor
     * permission dialog and persists that it was shown, so the user must tap again to start.
     * Otherwise a progress dialog appears and capture consent is requested.
     */
    public void requestScreenProjection() {
        boolean hasFloatWindow = true;
        if (FloatWindowPermission.checkIsMeizuRom() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            if (!FloatWindowPermission.checkFloatWindowPermission(mContext)) {
                FloatWindowPermission.gotoMeizuPermission(mContext);
                hasFloatWindow = false;
                ToastUtil.showToast(getResources().getString(R.string.open_float_window));
            }
        }
        if (hasFloatWindow) {
            if (DevicesUtils.getDeviceBrand().toUpperCase().equals("HUAWEI")) {
                if (!SharedPreUtils.getInstance().getBoolean("huawei_permission_status", false)) {
                    SharedPreUtils.getInstance().putBoolean("huawei_permission_status", true);
                    huaweiPermissionDialog.show();
                } else {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setMessage("正在启动中");
                    progressDialog.show();
                    startScreenCapture();
                    // ScreenPushStatus is set as soon as consent is requested, before the user
                    // answers the dialog.
                    SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", true);
                }
            } else {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("正在启动中");
                progressDialog.show();
                startScreenCapture();
                SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", true);
            }
        }
    }

    /**
     * Registers the receiver for every action handled in OperationalActivity's receiver switch,
     * schedules device registration, creates the startup dialog and the running notification, and
     * starts the keep-alive service with that notification.
     */
    @Override
    protected void initData() {
        super.initData();
        receiver = new OperationalBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SendFile");
        filter.addAction("FILE_TRANSFER_RESPONSE");
        filter.addAction("DEVICE_REGISTERED_RESPONSE");
        filter.addAction("REMOTE_CONTROL_RESPONSE");
        filter.addAction("MOBILE_BOOTH_RESPONSE");
        filter.addAction("com.intent.action.localfilepush");
        filter.addAction("com.intent.action.screencast");
        filter.addAction("SocketDisconnection");
        filter.addAction("SHARE_SCREEN_RESPONSE");
        filter.addAction("UP_LOAD_Finish");
        filter.addAction("LOCAL_FILE_PUSH_RTSP_SERVER_STOP");
        filter.addAction("FILE_STARTTRANS_RESPONSE");
        filter.addAction("com.intent.action.local.file.push.started");
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getContext(), receiver, filter);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                sendDeviceInfoToServer();
            }
        };
        Timer timer = new Timer();
        // Runs once, 300 ms later, on the Timer's own thread; if socketService is still null then,
        // registration is only logged and not retried.
        timer.schedule(task, 300);

        startUpDialog = new StartUpDialog(mContext);
        notificationRunner = new NotificationRunning(getApplicationContext());
        runningNotification = notificationRunner.getNotification();

        backgroundMusicIntent = new Intent(this, BackgroundMusicService.class);
        backgroundMusicIntent.putExtra("notification", runningNotification);
        // From API 26 a background-started service must be launched with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(backgroundMusicIntent);
        } else {
            startService(backgroundMusicIntent);
        }
    }

    @Override
    protected void onServiceBound() {
        // Caches the connection manager once the base class reports the socket service as bound.
        if (socketService != null) {
            mManager = socketService.getConnectionManager();
        }
    }

    @Override
    protected void initView() {
        exitView = findViewById(R.id.tv_exit_quit);
        settingsView = findViewById(R.id.tv_exit_settings);
        projectView = findViewById(2131296755);
        remoteControlView = findViewById(R.id.root_project_remote);
        cameraView = findViewById(R.id.root_project_physic_show);
        pptView = findViewById(R.id.root_project_ppt_helper);
        recordView = findViewById(R.id.root_project_record);
        fileListView = findViewById(R.id.tv_file_view);
        drawingView = findViewById(R.id.root_project_draw_board);
        micPanel = findViewById(R.id.ll_mic_layout);
        micToggleView = findViewById(R.id.root_project_mic);
        nameView = findViewById(R.id.iv_project_operation_name);
        toggleIcon = findViewById(R.id.iv_project_operation_camera);
        nameView.setText(SharedPreUtils.getInstance().getString("name"));
        // Confirming the vendor permission dialog opens a system settings page: the boot manager
        // from API 26, the screen-lock cleanup manager below that. If opening it throws, the app
        // details page opens instead.
        huaweiPermissionDialog = new HuaweiOpenPermissionDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                huaweiPermissionDialog.dismiss();
                if (DevicesUtils.getSdkVersion() >= Build.VERSION_CODES.O) {
                    try {
                        HuaweiBackgroundPermission.huaweiJumpBootManager(mContext);
                    } catch (Exception e) {

                        e.printStackTrace();
                        HuaweiBackgroundPermission.huaweiJumpAppDetail(mContext);
                    }
                } else {
                    try {
                        HuaweiBackgroundPermission.huaweiJumpScreenLockKillManager(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                        HuaweiBackgroundPermission.huaweiJumpAppDetail(mContext);
                    }
                }
            }
        });
    }

    /**
     * Returns the rotation metadata as a string, "0" by default. A null, empty or non-.mp4 path
     * returns "0" without opening the file; for example "clip.mp4" tagged with 90 degrees gives
     * "90". A missing key or an IllegalArgumentException from the retriever also yields "0".
     */
    private String getVideoRotation(String path) {
        String result = "0";
        if (path == null ||
                path.length() <= 0 ||
                !path.endsWith(".mp4")) {
            return result;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            result = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = "0";
        }
        return result;
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_operational);
        StatusBarUtil.setStatusBarColor(this, R.color.white, false);
    }


    /**
     * Request code 1 is the one startScreenCapture uses. On RESULT_OK it starts the recording
     * service; on refusal it only dismisses the progress dialog. Once the service starts, the
     * screencast broadcast dismisses that dialog instead.
     */
    private void handleCaptureResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: //请求录屏权限后的返回
                if (resultCode == RESULT_OK) {
                    Notification notification = notificationHelper.buildNotification(0l);
                    Intent serviceIntent;
                    // The SoftCode preference picks the service: false or absent selects
                    // ScreenRecordSaveFileAndPushService, true selects ScreenRecordService.
                    quatatecService = !SharedPreUtils.getInstance().getBoolean("SoftCode", false);
                    if (quatatecService) {
                        serviceIntent = new Intent(this, ScreenRecordSaveFileAndPushService.class);
                    } else {
                        serviceIntent = new Intent(this, ScreenRecordService.class);
                    }
                    // Capture settings: 720x1280 at 20 fps, 3,600,000 bit/s (3.6 Mbit/s), an
                    // i_frame value of 2 and RTSP port 8554. The consent result code and data go
                    // along so the service can create the projection.
                    serviceIntent.putExtra("frameRate", 20);
                    serviceIntent.putExtra("rtspPort", 8554);
                    serviceIntent.putExtra("width", 720);
                    serviceIntent.putExtra("height", 1280);
                    serviceIntent.putExtra("resultCode", resultCode);
                    serviceIntent.putExtra("data", data);
                    serviceIntent.putExtra("notification", notification);
                    serviceIntent.putExtra("bitRate", 3600000);
                    serviceIntent.putExtra("i_frame", 2);
                    serviceIntent.setAction("nativeStart");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                }else{
                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                break;
            default:

        }
    }

    /**
     * Stops the file server thread and clears the field, so a second call only logs.
     */
    private void closeFileTransferThread() {
        if (serverThread != null) {
            serverThread.stopServer();
            serverThread = null;
        } else {
            Log.e("Operational", "closeFileTransferThread() serverThread == null");
        }
    }

    /**
     * Runs only while an executor exists. shutdownNow interrupts the upload worker; closing the
     * socket also ends a read that is still blocked in the worker's loop.
     */
    private void closeFileTransferExecutor() {
        Log.e("taotao", "closeFileTransferThreadExecutor: ");
        if (fileTransferThreadExecutor != null) {
            fileTransferThreadExecutor.shutdownNow();
            fileTransferThreadExecutor = null;
            try {
                if (mOutputStream != null)
                    mOutputStream.close();      //关闭输出流
                if (mInputStream != null)
                    mInputStream.close();       //关闭输入流
                if (localFile != null)
                    localFile.close();         //关闭文件
                if (clientSocket != null)
                    clientSocket.close();             //关闭socket
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a successful transfer. It parses the reply and requires a "message" key; a JSON
     * error skips all later steps. It then stores a FileRecord from the path and MD5 that
     * buildFileHeader saved, and broadcasts UP_LOAD_Finish, which this activity's receiver answers
     * by stopping the file server thread. A .ppt or .pptx upload also opens PptHelperActivity to
     * load its thumbnails.
     */
    private void handleFileUploadResponse(String responseSubCmd) {
        try {
            JSONObject jsonObject = new JSONObject(responseSubCmd);
            message = jsonObject.getString("message");
            FileRecord fileRecord = new FileRecord();
            fileRecord.setPath(SharedPreUtils.getInstance().getString("newFilePath"));
            fileRecord.setMd5(SharedPreUtils.getInstance().getString("newfileMd5"));
            fileRecord.setTime(System.currentTimeMillis());
            MyApp.getInstance().getDbManager().insert(fileRecord);
            CommonUtils.sendLocalBroadcast(MyApp.getContext(), "UP_LOAD_Finish", null);
            if (FileUtil.hasExtension(SharedPreUtils.getInstance().getString("newFilePath"), new String[]{"ppt", "pptx"})) {
                Intent intent = new Intent(mContext, PptHelperActivity.class);
                intent.putExtra("need_self_load_ppt_thumbnail", true);
                intent.putExtra("need_self_load_ppt_thumbnail_path", SharedPreUtils.getInstance().getString("newFilePath"));
                mContext.startActivity(intent);
                getSharedPreferences("ischoices", MODE_PRIVATE).edit().putBoolean("isLoadPPts", true).commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each pair of uppercase hex digits into one byte and decodes the bytes with the default
     * charset. For example the pair "41" gives 4*16+1 = 65. An odd trailing digit is ignored
     * because the byte count is length/2; a length of 5 gives 2 bytes.
     */
    public static String hexToString(String s) {
        String str = "0123456789ABCDEF";
        char[] s1 = s.toCharArray();
        byte[] bs = new byte[s.length() / 2];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) (str.indexOf(s1[2 * i]) * 16 + str.indexOf(s1[2 * i + 1]));
        }
        return new String(bs);
    }


    /**
     * Called from the Timer thread. It sends the stored server address and the device's ANDROID_ID
     * in a DeviceBean, and does so only once because deviceRegistered is set before sending.
     */
    private void sendDeviceInfoToServer() {
        if (socketService != null) {
            successip = SharedPreUtils.getInstance().getString("successip");
            Log.e("TAG", "sendDeviceInfoToServer: " + successip);
            if (!deviceRegistered) {
                deviceRegistered = true;
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                socketService.sendData(new DeviceBean(successip, androidId));
            }
        } else {
            Log.e("Operational", "socketService == null");
        }
    }

    /**
     * Opens the system capture consent dialog; the answer returns to onActivityResult with request
     * code 1.
     */
    private void startScreenCapture() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, 1);
    }

    private class OperationalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.intent.action.screencast":
                    // State 0 means casting; a missing extra counts as 1, not casting.
                    int state = intent.getIntExtra("state", 1);
                    boolean casting = false;
                    if (state == 0) {
                        casting = true;
                    }
                    rtspPort = intent.getIntExtra("castStateRtspPort", 8554);
                    // Worked sequence: a first broadcast with state 0 sends the URL, opens
                    // MainActivity and sets the flag. The next broadcast, whatever its state,
                    // sends nothing and sets the flag from its own state. So after a non-zero
                    // state, the following broadcast sends again.
                    if (!castSendFlag) {
                        socketService.sendData(new ScreenBean("screenSend", "rtsp://" + CommonUtils.getWifiAddr() + ":" + rtspPort + "/screen"));
                        openActivity(MainActivity.class);
                    }
                    castSendFlag = casting;
                    // The dialog was created in requestScreenProjection before consent was
                    // requested.
                    progressDialog.dismiss();
                    break;
                // 接收文件键的广播
                case "SendFile":
                    filePath = intent.getStringExtra("FilePath");
                    Log.e("taotao", "onRecemPathmPathive: " + filePath);
                    filePushType = intent.getStringExtra("FilePushType");
                    if (filePushType != null && filePushType.equals("Push")) {
                        filePushStarted = true;
                        videoDuration = FileUtils.getAudioVideoFileDuration(filePath);
                        CommonUtils.sendLocalBroadcast(MyApp.getContext(), "LOCAL_FILE_PUSH_RTSP_SERVER_STARTING", null);
                        ShareScreenUtils.startFilePushRTSPServer(OperationalActivity.this.mContext, filePath, "test.vts");
                    } else {
                        Log.e("taotao", "onReceive: startTransFile");
                        socketService.sendData(new FileSendBean());
                    }
                    break;
                // 文件推送
                case "com.intent.action.local.file.push.started":
                    // Passes the RTSP URL reported by the local server and this device's wifi
                    // address to CommonUtils.replaceString, then announces the stream to the
                    // server.
                    String localPushRtspUrl = intent.getStringExtra("localPushRtspUrl");
                    String replaceString = CommonUtils.replaceString(localPushRtspUrl, CommonUtils.getWifiAddr());
                    videoRotation = getVideoRotation(filePath);
                    // The 5120 here matches the 1024 * 5 in buildFileHeader and the fileId below,
                    // so the server and the control screen identify the pushed file by the same
                    // partial MD5.
                    socketService.sendData(new AVFilePushBean(replaceString, filePath, videoRotation, 5120));
                    CommonUtils.sendLocalBroadcast(MyApp.getContext(), "LOCAL_FILE_PUSH_RTSP_SERVER_STARTED", null);
                    Intent mIntent = new Intent(OperationalActivity.this.mContext, AudioVideoFilePusherControlActivity.class);
                    mIntent.putExtra("fileId", FileUtils.getAVPushFileMD5(filePath, 5120));
                    if (videoDuration > 0) {
                        File file = new File(filePath);
                        mIntent.putExtra("duration", videoDuration);
                        mIntent.putExtra("name", file.getName());
                    }
                    startActivity(mIntent);
                    break;

                case "SHARE_SCREEN_RESPONSE":
                    // A "success" state hides the progress dialog and shows the floating window;
                    // any other state finishes this activity.
                    String responseSubCmd = intent.getStringExtra("responseSubCmd");
                    try {
                        JSONObject jsonObject = new JSONObject(responseSubCmd);
                        Object state2 = jsonObject.get("state");
                        if (state2.equals("success")) {
                            progressDialog.dismiss();
                            FloatWindowInstance.show(getApplicationContext());
                        } else {
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // 设备注册
                case "DEVICE_REGISTERED_RESPONSE":
                    break;

                // 远程投屏的广播
                case "REMOTE_CONTROL_RESPONSE":
                    // An empty url means the remote side refused and a toast is shown; otherwise
                    // PlayerActivity plays the url. The startup dialog is dismissed in both cases.
                    String responseSubCmd2 = intent.getStringExtra("responseSubCmd");
                    try {
                        JSONObject jsonObject = new JSONObject(responseSubCmd2);
                        String url = jsonObject.getString("url");
                        if (url.equals("")) {
                            if (startUpDialog != null) {
                                startUpDialog.dismiss();
                            }
                            ToastUtil.showToast("远程控制请求被拒绝");
                        } else {
                            if (startUpDialog != null) {
                                startUpDialog.dismiss();
                            }
                            Intent intent1 = new Intent(OperationalActivity.this, PlayerActivity.class);
                            intent1.putExtra("url", url);
                            startActivity(intent1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case "MOBILE_BOOTH_RESPONSE":
                    byte[] bytes1 = intent.getByteArrayExtra("responseSubCmd");
                    // Drops the first and last byte before comparing the text with "ok"; for a
                    // 4-byte reply only bytes 1 and 2 remain.
                    byte[] subResponseBodyBytes1 = Arrays.copyOfRange(bytes1, 1, bytes1.length - 1);
                    String str = new String(subResponseBodyBytes1);
                    if (!str.equals("ok")) {
                        ToastUtil.showToast("实物展台请求被拒绝");
                    }
                    break;

                case "FILE_TRANSFER_RESPONSE":
                    String responseSubCmd1 = intent.getStringExtra("responseSubCmd");
                    handleFileUploadResponse(responseSubCmd1);
                    break;

                case "FILE_STARTTRANS_RESPONSE":
                    // The reply carries fileServerInfo as a nested JSON string with ip and port.
                    // The upload worker connects there with the current filePath.
                    String responseSubCmd3 = intent.getStringExtra("responseSubCmd");
                    Log.e("taotao", "onReceive: " + responseSubCmd3);
                    try {
                        JSONObject jsonObject = new JSONObject(responseSubCmd3);
                        String fileServerInfo = jsonObject.getString("fileServerInfo");
                        JSONObject jsonObject1 = new JSONObject(fileServerInfo);
                        String serverip = jsonObject1.getString("ip");
                        int serverport = jsonObject1.getInt("port");
                        filePushStarted = false;
                        CommonUtils.sendLocalBroadcast(MyApp.getContext(), "UP_LOAD", null);
                        fileTransferThreadExecutor = Executors.newCachedThreadPool();
                        fileTransferThreadExecutor.execute(new connectServices(serverip, serverport, filePath));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case "UP_LOAD_Finish":
                    // Broadcast by this activity itself after a transfer ends or fails.
                    closeFileTransferThread();
                    break;
                case "LOCAL_FILE_PUSH_RTSP_SERVER_STOP":
                    // Stops the upload worker and closes its socket and streams.
                    closeFileTransferExecutor();
                    break;
                case "com.intent.action.localfilepush":
                    int filePushState = intent.getIntExtra("file_push_state", 1);
                    if (filePushState == 0) {
                    }
                    break;
                // If the app is in front, the user is sent back to ScanActivity. Otherwise
                // SocketService is stopped. releaseOnPause makes onPause run the release steps.
                case "SocketDisconnection":
                    SharedPreUtils.getInstance().putBoolean("SocketConnect", false);
                    if (CommonUtils.isTop(CommonUtils.getPackageName())) {
                        Intent scanIntent = new Intent(OperationalActivity.this.mContext, ScanActivity.class);
                        scanIntent.putExtra("from_activity_name", OperationalBroadcastReceiver.class.getSimpleName());
                        startActivity(scanIntent);
                    } else {
                        Intent intent2 = new Intent(getApplicationContext(), SocketService.class);
                        stopService(intent2);
                    }
                    releaseOnPause = true;
                    finish();
                    ToastUtil.showToast("服务器断开连接");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Upload worker run on the executor thread. It connects with a 20 s read timeout, sends the
     * JSON header, then reads replies. A transFileToServerResponse with success streams the file
     * on the same socket. Any other state broadcasts UP_LOAD_Finish, closes the connection, and
     * still records the file and opens the PPT helper for slides. A transFileEnd with failed
     * broadcasts UP_LOAD_Finish; otherwise it forwards the reply as FILE_TRANSFER_RESPONSE and
     * closes. Any exception, including a timeout or a read on the closed socket, ends run with a
     * log line.
     */
    private class connectServices implements Runnable {

        String host;
        int port;
        String filePath;
        String hexResponseBody;
        byte[] respnose;

        public connectServices(String host, int port, String filePath) {
            this.host = host;
            this.port = port;
            this.filePath = filePath;
        }

        /**
         * Builds the header as JSON text followed by SocketConstants.COMMAND_PACKET_BYTE. If building the
         * JSON fails, jsonString stays "" and only those trailing bytes are sent.
         */
        private byte[] buildFileHeader() {
            String jsonString = "";
            File file = new File(filePath);
            //判断文件是否为推送类型
            if (filePushType != null && filePushType.equals("Push")) {
                fileMd5 = FileUtils.getAVPushFileMD5(filePath, 1024 * 5);
            } else {
                fileMd5 = FileUtils.getFileMD5(filePath);
            }
            Log.e("taotao", "onRecemPathmPathivemMPathmMPath: " + filePath);
            Log.e("taotao", "onRecemPathmPathive: fileMd5fileMd5" + fileMd5);
            // Saved so handleFileUploadResponse and the failure branch in run can record the file
            // after the socket exchange.
            SharedPreUtils.getInstance().putString("newFilePath", filePath);
            SharedPreUtils.getInstance().putString("newfileMd5", fileMd5);
            JSONObject jsonHeader = new JSONObject();
            try {
                jsonHeader.put("cmdType", "transFileToServer");
                jsonHeader.put("message", true);
                // The request id is the current time in milliseconds, as a string.
                jsonHeader.put("id", System.currentTimeMillis() + "");
                jsonHeader.put("sourceName", "XNMobileAssist");
                JSONObject sourceInfo = new JSONObject();
                sourceInfo.put("id", fileMd5);
                sourceInfo.put("name", file.getName());
                // File.length() is 0 when the file does not exist.
                sourceInfo.put("length", file.length());
                jsonHeader.put("fileInfo", sourceInfo);
                jsonString = jsonHeader.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            byte[] specialChars = SocketConstants.COMMAND_PACKET_BYTE;
            return ByteUtil.addBytes(jsonString.getBytes(Charset.defaultCharset()), specialChars);
        }

        /**
         * Flushing pushes the header onto the socket before run starts waiting for the server's
         * reply.
         */
        private void sendFileHeader() throws IOException {
            mOutputStream.write(buildFileHeader());
            mOutputStream.flush();
        }

        @Override
        public synchronized void run() {
            try {
                //打开Socket并连接到服务器上
                clientSocket = new Socket(host, port);
                // A read that blocks for 20 s throws SocketTimeoutException, which the catch at
                // the end of run turns into a log line, ending the worker.
                clientSocket.setSoTimeout(20000);
                mOutputStream = clientSocket.getOutputStream();
                sendFileHeader();
                mInputStream = clientSocket.getInputStream();
                // Replies are read in chunks of up to 5120 bytes each.
                byte[] buf = new byte[5120];
                int len;
                //读取Socket的数据流信息（服务器返回的数据）
                while ((len = mInputStream.read(buf)) != -1) {
                    respnose = Arrays.copyOfRange(buf, 0, len);
                    //得到服务器发送的字节信息，去掉结束的标志字节
                    if (respnose[respnose.length - 1] == 0) {
                        respnose = Arrays.copyOfRange(respnose, 0, respnose.length - 1);
                        hexResponseBody = ByteUtil.byte2hex(respnose);
                        Bundle bundle = new Bundle();
                        // The reply text goes into the bundle under responseSubCmd, the key the
                        // FILE_TRANSFER_RESPONSE case reads.
                        bundle.putString("responseSubCmd", ByteUtil.byte2String(respnose));
                        // The bytes go to hex and back through hexToString to get the JSON text.
                        JSONObject jsonObject = new JSONObject(hexToString(hexResponseBody));
                        String cmdType = jsonObject.getString("cmdType");
                        Log.e("taotaos", "serverTHREAD: " + ByteUtil.byte2String(respnose));
                        if (cmdType.equals("transFileEnd")) {
                            String state = jsonObject.getString("state");
                            if (state.equals("failed")) {
                                CommonUtils.sendLocalBroadcast(MyApp.getContext(), "UP_LOAD_Finish", null);
                            } else {
                                CommonUtils.sendLocalBroadcast(mContext, "FILE_TRANSFER_RESPONSE", bundle);
                                if (mOutputStream != null)
                                    mOutputStream.close();      //关闭输出流
                                if (mInputStream != null)
                                    mInputStream.close();       //关闭输入流
                                if (localFile != null)
                                    localFile.close();         //关闭文件
                                if (clientSocket != null)
                                    clientSocket.close();
                            }
                        } else if (cmdType.equals("transFileToServerResponse")) {
                            String state = jsonObject.getString("state");
                            if (state.equals("success")) {
                                try {
                                    // Waits 200 ms after the server accepts the header before the
                                    // file bytes follow.
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                sendFileContent(filePath);
                            } else {
                                CommonUtils.sendLocalBroadcast(MyApp.getContext(), "UP_LOAD_Finish", null);
                                if (mOutputStream != null)
                                    mOutputStream.close();      //关闭输出流
                                if (mInputStream != null)
                                    mInputStream.close();       //关闭输入流
                                if (localFile != null)
                                    localFile.close();         //关闭文件
                                if (clientSocket != null)
                                    clientSocket.close();
                                FileRecord fileRecord = new FileRecord();
                                fileRecord.setPath(SharedPreUtils.getInstance().getString("newFilePath"));
                                fileRecord.setMd5(SharedPreUtils.getInstance().getString("newfileMd5"));
                                fileRecord.setTime(System.currentTimeMillis());
                                MyApp.getInstance().getDbManager().insert(fileRecord);
                                if (FileUtil.hasExtension(SharedPreUtils.getInstance().getString("newFilePath"), new String[]{"ppt", "pptx"})) {
                                    Intent intent = new Intent(mContext, PptHelperActivity.class);
                                    intent.putExtra("need_self_load_ppt_thumbnail", true);
                                    intent.putExtra("need_self_load_ppt_thumbnail_path", SharedPreUtils.getInstance().getString("newFilePath"));
                                    mContext.startActivity(intent);
                                    getSharedPreferences("ischoices", MODE_PRIVATE).edit().putBoolean("isLoadPPts", true).commit();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Operational", "connectService:" + e.getMessage());
            }
        }

        /**
         * Counts 1 KB writes for the current file and returns to 0 when it finishes; a 2500-byte
         * file gives reads of 1024, 1024 and 452, so 3 before the reset.
         */
        private int currentChunk;

        /**
         * Writes the raw file bytes after the header, with no framing or flush of its own. Errors
         * are only printed, so run keeps reading and still waits for transFileEnd.
         */
        public void sendFileContent(String filePath) {
            try {
                //读取要传输的文件，提供输入流
                localFile = new FileInputStream(filePath);
                byte[] buf = new byte[1024 * 1];
                int len;
                // read returns -1 at end of file, which ends the copy.
                while (-1 != (len = localFile.read(buf))) {
                    mOutputStream.write(buf, 0, len);

                    currentChunk++;
                }
                localFile.close();
                currentChunk = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
