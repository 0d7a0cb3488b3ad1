/*
 * Hosts the local file picker page and shows upload and RTSP-push progress for it. initView puts
 * one LocalMainFragment in the ViewPager. initData registers a local broadcast receiver and builds
 * one shared progress dialog, and the receiver drives that dialog through the upload and
 * server-startup phases. When an upload finishes, the receiver asks the fragment to send the next
 * file, and it closes the dialog only once the fragment reports it is done. Cancelling the dialog
 * broadcasts a stop request, and onDestroy unregisters the receiver.
 */
package com.quatatec.screensync.demo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quatatec.filemanager.adapter.TabPagerAdapter;
import com.quatatec.filemanager.fragment.LocalMainFragment;
import com.quatatec.filemanager.rx.RxBus;
import com.quatatec.filemanager.rx.event.MediaShotFinishEvent;
import com.quatatec.filemanager.utils.CommonUtil;
import com.quatatec.filemanager.utils.ImagePicker;
import com.quatatec.filemanager.utils.StatusBarUtil;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.NoFastClickUtils;
import com.quatatec.screensync.demo.utils.ToastUtil;
import com.quatatec.filemanager.widget.SimpleProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 当前的Activity目前是用来做文件选择 以及socket 、rtsp 等传输
 */
public class FileActivity extends BaseActivity {


    /**
     * Nothing in this class adds to this list, so the pager adapter gets an empty title list.
     */
    private List<String> tabTitles = new ArrayList<>();
    /**
     * Holds only localFragment, which initView adds, so the pager has a single page.
     */
    private List<Fragment> fragments = new ArrayList<>();


    ViewPager viewPager;
    View uploadRecordView;
    /**
     * Kept as a field so the UP_LOAD_Finish branch can ask this fragment to send the next file.
     */
    private LocalMainFragment localFragment;
    /**
     * One dialog serves both the upload phase and the RTSP-server startup phase; each branch sets
     * its message just before showing it.
     */
    private SimpleProgressDialog progressDialog;

    @Override
    protected void initData() {
        super.initData();
        /**
         * 注册广播
         */
        IntentFilter filter = new IntentFilter();
        filter.addAction("UP_LOAD");
        filter.addAction("UP_LOAD_Finish");
        filter.addAction("LOCAL_FILE_PUSH_RTSP_SERVER_STARTING");
        filter.addAction("LOCAL_FILE_PUSH_RTSP_SERVER_STARTED");
        filter.addAction("SocketDisconnection");
        // Registered against the application context, which is the same context onDestroy passes
        // when it unregisters.
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getContext(), transferReceiver, filter);
        progressDialog = new SimpleProgressDialog(this, getResources().getString(R.string.uploading));
        // Cancelling the dialog, for example with the back key, broadcasts
        // LOCAL_FILE_PUSH_RTSP_SERVER_STOP with an empty payload.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e("devtag","onCancel: 555"+dialog);
                CommonUtil.sendFilePushBroadcast(getApplicationContext(), "LOCAL_FILE_PUSH_RTSP_SERVER_STOP","");
            }
        });
    }

    @Override
    protected void initListener() {
        // uploadRecordView is assigned in initView, so initView must have run before this listener
        // is attached.
        uploadRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps in quick succession return early, so the record screen opens only
                // once.
                if (NoFastClickUtils.isNewFastClick()) {
                    return;
                }
                openActivity(FileUploadRecordActivity.class);
            }
        });

        viewPager.setCurrentItem(0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results go on. Request codes 1001 and 1002 are handled the same way: the
        // path in ImagePicker.capturedFilePath is broadcast as SendFile, and then a
        // MediaShotFinishEvent is posted on the RxBus.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case 1001:
                case 1002:
                    CommonUtil.sendFilePushBroadcast(mContext, "SendFile", ImagePicker.capturedFilePath);
                    RxBus.getInstance().post(new MediaShotFinishEvent());
                    break;
            }
    }

    public BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "UP_LOAD")) {
                // The isShowing check means repeated UP_LOAD broadcasts neither re-show the dialog
                // nor reset its message while it is already open.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.setMessage(getResources().getString(R.string.uploading));
                    progressDialog.show();
                }
            } else if (Objects.equals(intent.getAction(), "UP_LOAD_Finish")) {
                if (progressDialog != null) {
                    // The dialog stays open while sendNextFile returns false and is dismissed only
                    // when it returns true. This branch relies on initView having set
                    // localFragment.
                    boolean isFinish = localFragment.sendNextFile();
                    if (isFinish) {
                        progressDialog.dismiss();
                    }
                }
                // The error flag is read whether or not a dialog exists. A broadcast without the
                // extra counts as a success.
                boolean uploadFailed = intent.getBooleanExtra("file_transfer_error_flag", false);
                if (uploadFailed) {
                    ToastUtil.showToast("文件上传出错了...");
                }
            } else if (Objects.equals(intent.getAction(), "LOCAL_FILE_PUSH_RTSP_SERVER_STARTING")) {
                // Shows the connecting message only when no dialog is already open, so an upload
                // message that is on screen is left as it is.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.setMessage(getResources().getString(R.string.Fileconnect));
                    progressDialog.show();
                }
            } else if (Objects.equals(intent.getAction(), "LOCAL_FILE_PUSH_RTSP_SERVER_STARTED")) {
                // Closes the connecting dialog once the server reports that it has started. Later
                // upload broadcasts open it again with the uploading message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else if (Objects.equals(intent.getAction(), "SocketDisconnection")) {
                Log.d("SocketAdapter", "异常断开: SocketDisconnection");
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Only warns when a transfer dialog was open, so a disconnection while idle stays
                    // silent.
                    Toast.makeText(mContext, "网络出小差了,请重新上传.", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, with the same application context used to register
        // it.
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getContext(), transferReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes true on resume, while setupContentView passes false for the same colour.
        StatusBarUtil.setStatusBarColor(this, R.color.headColor, true);
    }

    @Override
    protected void initView() {
        viewPager = findViewById(R.id.fileViewPager);
        uploadRecordView = findViewById(R.id.uploadRecordView);
        localFragment = LocalMainFragment.newInstance();
        fragments.add(localFragment);

        // The adapter gets the empty title list and the one-fragment list.
        TabPagerAdapter mPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles, fragments);
        viewPager.setAdapter(mPagerAdapter);
    }


    @Override
    protected void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_file);
        StatusBarUtil.setStatusBarColor(this, R.color.headColor, false);
    }
}
