/*
 * Browses the directory tree below a root path taken from the intent extra "path", listing folders
 * and files in a RecyclerView with the current path shown above it. loadDirectory is the single
 * place that sets currentDir, and it rebuilds items and fileInfos together so that a row's
 * position indexes its FileInfo. Tapping a folder descends into it, and tapping a file broadcasts
 * its path with "SendFile". Back, from the system button or the title arrow, climbs one level or
 * finishes at the root. A local broadcast receiver shows and hides two progress dialogs, but only
 * while the screen is resumed.
 */
package com.quatatec.filemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.quatatec.filemanager.adapter.MultipleItemQuickAdapter;
import com.quatatec.filemanager.base.BaseActivity;
import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.filemanager.bean.MultipleItem;
import com.quatatec.filemanager.utils.CommonUtil;
import com.quatatec.filemanager.utils.FileUtil;
import com.quatatec.filemanager.widget.SimpleProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SDCardActivity extends BaseActivity {
    RecyclerView recyclerView;
    TextView pathText;
    TextView titleText;

    /**
     * 文件列表的适配器
     */
    private MultipleItemQuickAdapter fileAdapter;
    /**
     * Cleared in onPause and set in onResume and initView; the receiver checks it before it
     * touches either dialog.
     */
    private boolean resumed;
    /**
     * Parallel to items: entry i here backs row i. It is replaced on each load that finds files.
     */
    private List<FileInfo> fileInfos = new ArrayList<>();
    private List<MultipleItem> items = new ArrayList<>();
    /**
     * Both fields are set once loadDirectory(rootDir) runs in initView; the back handlers
     * dereference them.
     */
    private File currentDir = null;
    private File rootDir = null;

    /**
     * 正在加载的进度对话框
     */
    private SimpleProgressDialog loadingDialog;
    /**
     * 开启推流服务的进度对话框
     */
    private SimpleProgressDialog pushDialog;

    @Override
    public void onBackPressed() {
        // Navigation only descends from rootDir, so climbing parents always reaches rootDir before
        // leaving. Paths are compared as absolute strings. The receiver is unregistered on the way
        // out, and in onDestroy however else the screen ends.
        if ((rootDir.getAbsolutePath()).equals(currentDir.getAbsolutePath())) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    transferReceiver);
            finish();

        } else {
            currentDir = currentDir.getParentFile();
            loadDirectory(currentDir);
        }
    }

    /**
     * 接收UI变更消息
     */
    public BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Objects.equals tolerates an intent with no action, and such an intent matches none
            // of the branches.
            if (Objects.equals(intent.getAction(), "UP_LOAD")) {
                //展示进度对话框
                if (null != loadingDialog && resumed) {
                    loadingDialog.show();
                }
            } else if (Objects.equals(intent.getAction(), "UP_LOAD_Finish")) {
                //关闭进度对话框
                if (null != loadingDialog && resumed) {
                    loadingDialog.dismiss();
                }
                // The error flag defaults to false, so a finish broadcast without the extra shows
                // no toast.
                if (intent.getBooleanExtra("file_transfer_error_flag", false)) {
                    Toast.makeText(context, "文件上传出错了...", Toast.LENGTH_LONG).show();
                }
            } else if (Objects.equals(intent.getAction(), "LOCAL_FILE_PUSH_RTSP_SERVER_STARTING")) {
                //展示进度对话框
                if (null != pushDialog && resumed) {
                    pushDialog.show();
                }
            } else if (Objects.equals(intent.getAction(), "LOCAL_FILE_PUSH_RTSP_SERVER_STARTED")) {
                //关闭进度对话框
                if (null != pushDialog && resumed) {
                    pushDialog.dismiss();
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferReceiver);
        super.onDestroy();
    }

    private View createEmptyView() {
        // Inflated against the list's parent with attachToRoot false, so the view gets layout
        // params from that parent but is handed to the adapter unattached.
        View view = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
        return view;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_sdcard;
    }

    @Override
    public void initView() {
        resumed = true;
        recyclerView = findViewById(R.id.rv_sd_card);
        pathText = findViewById(R.id.tv_path);
        titleText = findViewById(R.id.tv_title_middle);
        findViewById(R.id.iv_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This repeats the onBackPressed logic, so the title arrow and the system back
                // button move the same way.
                if ((rootDir.getAbsolutePath()).equals(currentDir.getAbsolutePath())) {
                    LocalBroadcastManager.getInstance(SDCardActivity.this).unregisterReceiver(
                            transferReceiver);
                    SDCardActivity.this.finish();

                } else {
                    currentDir = currentDir.getParentFile();
                    loadDirectory(currentDir);
                }
            }
        });

        // A missing "path" extra leaves this null, and new File then throws a
        // NullPointerException.
        String path = getIntent().getStringExtra("path");
        titleText.setText(getIntent().getStringExtra("name"));
        rootDir = new File(path);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        fileAdapter = new MultipleItemQuickAdapter(items);
        recyclerView.setAdapter(fileAdapter);
        // This also sets currentDir to rootDir, so the root comparison in the back handlers starts
        // out equal.
        loadDirectory(rootDir);
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                int type = adapter.getItemViewType(position);
                // Type 2 marks a file and type 1 a folder, as assigned in loadDirectory. position
                // indexes fileInfos because both lists are built in the same order.
                if (type == 2) {
                    String filePath = fileInfos.get(position).getPath();
                    // 发送所选文件的路径
                    CommonUtil.sendFilePushBroadcast(SDCardActivity.this, "SendFile", filePath);
                } else {
                    // 进入下一个文件夹
                    loadDirectory(new File(fileInfos.get(position).getPath()));
                }

            }
        });
        // Registered here and unregistered when leaving from the root directory or in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("UP_LOAD");
        filter.addAction("UP_LOAD_Finish");
        filter.addAction("LOCAL_FILE_PUSH_RTSP_SERVER_STARTING");
        filter.addAction("LOCAL_FILE_PUSH_RTSP_SERVER_STARTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                transferReceiver, filter);
        // The dialogs are created after the receiver is registered, and the receiver's null checks
        // cover a broadcast that arrives in between.
        loadingDialog = new SimpleProgressDialog(this, getResources().getString(R.string.data_loading));
        pushDialog = new SimpleProgressDialog(this, getResources().getString(R.string.file_pusher_starting));
    }

    private void loadDirectory(File path) {
        // Clearing first means an empty folder shows no rows, only the empty view; in that case
        // fileInfos keeps the previous listing, but no row can reach it.
        items.clear();
        pathText.setText(path.getAbsolutePath());
        currentDir = path;
        File[] files = FileUtil.listVisibleFiles(path);
        // A null listing is treated the same as an empty folder.
        if (files == null || files.length == 0) {
            fileAdapter.setEmptyView(createEmptyView());
        } else {
            // The sorted order is kept: each FileInfo becomes a row at the same index, type 1 for
            // a directory and type 2 for a file.
            fileInfos = FileUtil.toSortedFileInfos(files);
            for (int i = 0; i < fileInfos.size(); i++) {
                if (fileInfos.get(i).isDirectory()) {
                    items.add(new MultipleItem(1, fileInfos.get(i)));
                } else {
                    items.add(new MultipleItem(2, fileInfos.get(i)));
                }
            }
        }
        // One full refresh covers both the cleared case and the rebuilt case.
        fileAdapter.notifyDataSetChanged();
    }
}
