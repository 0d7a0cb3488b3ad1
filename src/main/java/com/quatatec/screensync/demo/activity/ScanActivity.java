/*
 * Finds screen-sync devices on the local network and connects the phone to one. A UdpBroadThread
 * posts replies to mHandler. A what 0 reply adds a found device to the list. A what 1 reply is a
 * connection answer that either opens a DeviceDialog or starts SocketService with the device's ip
 * and port. A scanned code, split on "%", can also start SocketService or open QuickScreenActivity
 * directly. Success comes back as the local "SocketConnectionSuccess" broadcast; its receiver
 * stores "SocketConnect" and moves on to OperationalActivity, and onStart closes this screen while
 * that flag is true.
 */
package com.quatatec.screensync.demo.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.quatatec.filemanager.utils.StatusBarUtil;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.adapter.DeviceAdapter;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.base.OnItemClickListeners;
import com.quatatec.screensync.demo.doodle.util.patch.DateUtil;
import com.quatatec.screensync.demo.socket.SocketService;
import com.quatatec.screensync.demo.socket.udp.Device;
import com.quatatec.screensync.demo.socket.udp.UdpBroadThread;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.IpV4Util;
import com.quatatec.screensync.demo.utils.NoFastClickUtils;
import com.quatatec.screensync.demo.utils.SharedPreUtils;
import com.quatatec.screensync.demo.widget.ConfirmNetworkDialog;
import com.quatatec.screensync.demo.widget.DeviceDialog;
import com.quatatec.zxinglibrary.android.CaptureActivity;
import com.quatatec.zxinglibrary.bean.ZxingConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends BaseActivity {

    /*
     * 1.扫描界面，可以进行下拉刷新，能够刷新出所有连接的设备
     * 2.点击刷新出的设备跳转得到IP地址后，需要在子线程里进行访问进行socket连接
     * 3.打开扫码界面，也可以或者ip地址，然后进行子程序的socket连接
     */
   View settingsButton;
    View tipView;
    View scanButton;
    /**
     * Holds the current discovery or pin thread. Each pull-to-refresh or device tap stops it and
     * stores a new one, and onDestroy stops whichever thread is current.
     */
    UdpBroadThread broadcastThread;
    RecyclerView deviceList;

    private ImageView scanIcon;
    private DeviceAdapter deviceAdapter;
    SmartRefreshLayout refreshLayout;
    private ConfirmNetworkDialog networkDialog;
    /**
     * True when this screen was opened from the operational screen. onResume then drops the old
     * connection once and clears the flag.
     */
    private boolean fromOperational;
    private MessageBroadcastReceiver messageReceiver;
    /**
     * Created in initView. startBlink does nothing while it is null.
     */
    private AlphaAnimation blinkAnimation;
    LinearLayout emptyLayout;
    //同网段同局域网测试连接的变量
    private boolean sameSegmentFailed = false;
    /**
     * Bound to the looper of the thread that creates the activity, so JSON replies posted to it
     * are handled on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both cases expect obj to be a JSON string whose "deviceInfo" field is itself a JSON
            // string, so the text is parsed twice.
            String obj = (String) msg.obj;
            JSONObject jsonObject = null;
            switch (msg.what) {
                case 0:
                    // A reply that comes after onDestroy finds no list to show it in.
                    if (deviceList == null) {
                        break;
                    }
                    try {
                        jsonObject = new JSONObject(obj);
                        String deviceInfo = jsonObject.getString("deviceInfo");
                        jsonObject = new JSONObject(deviceInfo);
                        String name = jsonObject.getString("name");
                        String ip = jsonObject.getString("ip");
                        String uuid = jsonObject.getString("uuid");
                        // The last connection time is stored under the device name itself, as case
                        // 1 and onActivityResult do. An empty value therefore means the device was
                        // never connected.
                        String lastConnectTime = SharedPreUtils.getInstance().getString(name);
                        Device dev;
                        if (TextUtils.isEmpty(lastConnectTime)){
                            dev = new Device(name, "初次连接", ip,uuid);
                        }else {
                            dev = new Device(name, "上次连接：" + lastConnectTime, ip,uuid);
                        }
                        // The first reply that gets this far swaps the empty hint for the list.
                        emptyLayout.setVisibility(View.GONE);
                        deviceList.setVisibility(View.VISIBLE);
                        deviceAdapter.addDevice(dev);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        jsonObject = new JSONObject(obj);
                        String deviceInfo = jsonObject.getString("deviceInfo");
                        JSONObject jsonObject2 = new JSONObject(deviceInfo);
                        String address = jsonObject2.getString("address");
                        String ip = jsonObject2.getString("ip");
                        String port = jsonObject2.getString("port");
                        // The value is unused. getString still throws JSONException when "uuid" is
                        // missing, which drops the whole reply.
                        jsonObject2.getString("uuid");
                        String name = jsonObject2.getString("name");
                        String deviceType = "" + jsonObject2.getString("deviceType");
                        //终端名称，地址，设备类型存入本地
                        SharedPreUtils.getInstance().putString("name",name);
                        SharedPreUtils.getInstance().putString("address",address);
                        SharedPreUtils.getInstance().putString("deviceType",deviceType);
                        String state = jsonObject.getString("state");
                        // Only the exact string "false" counts as a refusal. Any other state value
                        // goes on to connect.
                        if (state.equals("false")) {
                            DeviceDialog deviceDialog = new DeviceDialog(mContext,
                                    jsonObject.getString("message"), ip, mHandler);
                            deviceDialog.show();
                        } else {
                            // Hands the connection to SocketService with ip and port as extras.
                            // Success arrives later as the broadcast handled by
                            // MessageBroadcastReceiver.
                            Intent intent1 = new Intent(getApplicationContext(), SocketService.class);
                            intent1.putExtra("intentIp", ip);
                            intent1.putExtra("intentPort", port);
                            startService(intent1);
                            SharedPreUtils.getInstance().putString("successip",ip);
                            //终端名称，连接时间存入本地
                            SharedPreUtils.getInstance().putString(name, DateUtil.getCurrentDate());

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * 请求权限，动态获取操作
     */
    private void requestPermissions() {
        // Collects only the permissions still missing, so nothing is requested when all three are
        // granted. Request code 1 is the one onRequestPermissionsResult checks.
        List<String> permissionList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(ScanActivity.this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(ScanActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(ScanActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionList.size() > 0) {
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            ActivityCompat.requestPermissions(ScanActivity.this, permissions, 1);
        }
    }

    private void cancelAnimation() {
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }
    }

    @Override
    protected void initListener() {
    setOnClickListeners(this, scanButton, settingsButton,tipView);
     startBlink(scanIcon);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        //处理扫描结果
        if (resultCode == RESULT_OK && requestCode == 0) {
            if (null != data) {
                String codedContent = data.getStringExtra("codedContent");
                Log.d("ScanActivity", codedContent);
                /**
                 * 扫码得到的数据以%分段
                 */
                String[] split = codedContent.split("%");
                // With fewer than four fields the content is not a code of this system, and the
                // network dialog is shown.
                if (split.length <= 3) {
                    //判断不属于扫一扫范围解码的数据
                    networkDialog.show();
                } else if (split.length > 5) {
                    String ip = split[2];
                    String ownIp = CommonUtils.getWifiAddr();
                    String deviceName = split[5];
                    // The connection goes ahead only when the code's ip and the phone's Wi-Fi
                    // address are judged to be on the same segment. Otherwise the network dialog
                    // is shown.
                    if (IpV4Util.checkSameSegmentByDefault(ip, ownIp)) {
                        //判断手机和终端同局域网连接
                        if (split.length == 6){
                            //保存该终端的PINCODE
                            SharedPreUtils.getInstance().putString("deviceNamePINCODE"+split[2],split[4]);
                            //server终端name名称，连接时间存入本地
                            SharedPreUtils.getInstance().putString(split[5], DateUtil.getCurrentDate());
                            SharedPreUtils.getInstance().putString("serverName",split[5]);
                        }else{
                            SharedPreUtils.getInstance().putString("deviceNamePINCODE"+split[2],split[4]);
                            //server终端name名称，连接时间存入本地
                            SharedPreUtils.getInstance().putString(split[5], DateUtil.getCurrentDate());
                            SharedPreUtils.getInstance().putString("serverName",split[5]);
                        }

                        // Starts the socket connection the same way a what 1 reply does.
                        // "successip" and "name" are stored immediately after.
                        Intent intent = new Intent(getApplicationContext(), SocketService.class);
                        intent.putExtra("intentIp", split[2]);
                        intent.putExtra("intentPort", split[3]);
                        startService(intent);
                        SharedPreUtils.getInstance().putString("successip",split[2]);
                        SharedPreUtils.getInstance().putString("name",split[5]);
                    } else {
                        sameSegmentFailed = true;
                        networkDialog.show();
                    }
                } else {
                    //快捷扫码，直接连接，无需设置
                    //判断是否同局域网连接
                    String ownIp = CommonUtils.getWifiAddr();
                    // Reached with four or five fields: a quick code carrying only ip and port, at
                    // fields 2 and 3. It opens QuickScreenActivity instead of starting
                    // SocketService.
                    if(IpV4Util.checkSameSegmentByDefault(split[2],ownIp)){
                        Intent intent = new Intent(getApplicationContext(), QuickScreenActivity.class);
                        intent.putExtra("intentIp", split[2]);
                        intent.putExtra("intentPort", split[3]);
                        startActivity(intent);
                        SharedPreUtils.getInstance().putString("successip",split[2]);
                    }else{
                        sameSegmentFailed = true;
                        networkDialog.show();
                    }
                }
            } else {
                Toast.makeText(this, "扫描失败", Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onClick(View v) {
        // Clicks are ignored whenever NoFastClickUtils reports a fast click.
        if (!NoFastClickUtils.isFastClick()) {
            switch (v.getId()) {
                case R.id.activity_scan_settings:
                    openActivity(SettingActivity.class);
                    break;
                case R.id.rl_activity_scan_tip:
                    openActivity(WhatLianJieActivity.class);
                    break;
                case R.id.scan_button_scan:
                    Intent intent = new Intent(this, CaptureActivity.class);
                    /*ZxingConfig是配置类 */
                    ZxingConfig config = new ZxingConfig();
                    config.setShowbottomLayout(false);
                    intent.putExtra("zxingConfig", config);
                    // Request code 0 is what onActivityResult matches before reading
                    // "codedContent".
                    startActivityForResult(intent, 0);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override

    protected void onDestroy() {
        super.onDestroy();
        if (deviceList != null) {
            deviceList = null;
        }
        // Undoes what initData set up: the local receiver is unregistered, the blink is cancelled
        // and the broadcast thread is told to stop. "ScreenPushStatus" is reset to false.
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getContext(), messageReceiver);
        cancelAnimation();
        SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", false);
        if (broadcastThread != null) {
            broadcastThread.stopRunning();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is inspected. That is the camera whenever camera was among the
        // missing permissions, because it is added to the list first.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("ScanActivity", "Camera Granted grantResult.size: " + grantResults.length);
            }
        }
        else {
            Log.e("ScanActivity", "Request Camera permission failed");
            Log.e("ScanActivity", "requestCode: " + requestCode + " grantResult size: " + grantResults.length);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once per arrival from the operational screen. The inherited disconnect and stopping
        // SocketService close the previous session before a new one is made.
        if (fromOperational) {
            disconnect();
            Intent intent = new Intent(getApplicationContext(), SocketService.class);
            stopService(intent);
            fromOperational = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // MessageBroadcastReceiver sets this flag after a connection succeeds. While it stays
        // true, this screen closes itself each time it starts.
        boolean isSocketConnect = SharedPreUtils.getInstance().getBoolean("SocketConnect", false);
        if (isSocketConnect) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void initView() {
        settingsButton = findViewById(R.id.activity_scan_settings);
        tipView = findViewById(R.id.rl_activity_scan_tip);
        scanButton = findViewById(R.id.scan_button_scan);
        deviceList = findViewById(R.id.rv_acitviy_scan_devices);
        scanIcon = findViewById(R.id.image_activity_scan_icon);
        emptyLayout = findViewById(R.id.ll_activity_scan_empty);
        refreshLayout = findViewById(R.id.lyt_refreshLayout_activity_scan);
        networkDialog = new ConfirmNetworkDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
            }
        });
        fromOperational = false;
        blinkAnimation = new AlphaAnimation(0.3f, 1.0f);
    }

    /**
     * 1.判断是否来自操作界面
     * 2.开始UDP广播搜索设备
     * 3.列表、下拉刷新、广播接收器的注册
     */
    @Override
    protected void initData(){
        super.initData();
        // Both the operational screen and its broadcast receiver pass these names. Any other
        // value, or a missing one, counts as a normal start.
        String intentStr = getIntent().getStringExtra("from_activity_name");
        //判断是否来自操作界面
        if (intentStr != null && (intentStr.equals("OperationalActivity") || intentStr.equals("OperationalBroadcastReceiver"))) {
            fromOperational = true;
        } else {
            fromOperational = false;
        }
        // Discovery starts at once in mode 1 with no pin or ip, and replies come back through
        // mHandler.
        broadcastThread = new UdpBroadThread(mHandler, 1, "", "");
        broadcastThread.start();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        deviceList.setLayoutManager(layoutManager);
        //设置 Header样式
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        //下拉Device列表更新Ip采取的手段
        refreshLayout.setOnRefreshListener( new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                //显示emptylayout中的文字
                emptyLayout.setVisibility(View.VISIBLE);
                deviceList.setVisibility(View.GONE);
                broadcastThread.stopRunning();
                broadcastThread = new UdpBroadThread(mHandler, 1, "", "");
                broadcastThread.start();
                // The header closes after 1000 ms, whether or not any device has answered.
                refreshLayout.finishRefresh(1000);
            }
        });

        deviceAdapter = new DeviceAdapter(mContext, new OnItemClickListeners() {
            //有adapter中的点击监听，在这个监听里面进行UDP广播PINCODE到服务端
            @Override
            public void onItemClick(View view, int position, final List<Device> list) {
                // Uses the same key that onActivityResult writes. A device whose code was scanned
                // before is therefore contacted in mode 2 with its stored pin.
                String pinCode = SharedPreUtils.getInstance().getString("deviceNamePINCODE" + list.get(position).getIp());
                
                if (!TextUtils.isEmpty(pinCode)) {
                    broadcastThread.stopRunning();
                    broadcastThread = new UdpBroadThread(mHandler, 2, pinCode, list.get(position).getIp());
                    broadcastThread.start();

                } else {
                    // Without a stored pin, a DeviceDialog is opened with the "fromadapter"
                    // marker, the device ip and mHandler.
                    new DeviceDialog(mContext, "fromadapter", list.get(position).getIp(), mHandler).show();
                }
            }
        });
        deviceList.setAdapter(deviceAdapter);
        messageReceiver = new MessageBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SocketConnectionSuccess");
        // Registered on the application context, matching the unregister call in onDestroy.
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getContext(), messageReceiver, intentFilter);
    }

    private void startBlink(ImageView imageView) {
        if (blinkAnimation != null && imageView != null) {
            // Fades alpha from 0.3 to 1.0 over 600 ms and back again. Each full pulse therefore
            // lasts 1200 ms and repeats until cancelAnimation.
            blinkAnimation.setDuration(600);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(AlphaAnimation.REVERSE);
            imageView.setAnimation(blinkAnimation);
            blinkAnimation.start();
        }
    }

    @Override
    protected void initLayout(Bundle b) {
        setContentView(R.layout.activity_scan);
        StatusBarUtil.setStatusBarColor(this, R.color.colorPrimary, false);
        // Permissions are requested as soon as the layout is set, so the camera prompt appears
        // before any scan tap.
        requestPermissions();
    }


    class MessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Setting this flag makes onStart close this screen if it is shown again while
            // connected.
            SharedPreUtils.getInstance().putBoolean("SocketConnect", true);
            openActivity(OperationalActivity.class);
            finish();
        }
    }


}
