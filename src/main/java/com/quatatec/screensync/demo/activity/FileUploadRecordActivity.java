/*
 * Shows the recorded file uploads in a list and lets a record be sent again. initData loads all
 * records from the record DAO, removes later entries whose path repeats, reverses the order and
 * binds the list to the RecyclerView. Tapping a row sends a FileSendBean through socketService.
 * For .ppt and .pptx files it also opens PptHelperActivity and sets a preference flag. A
 * FILE_SWITCH_RESPONSE local broadcast either closes the screen or shows a toast, and the receiver
 * is unregistered in onDestroy.
 */
package com.quatatec.screensync.demo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quatatec.filemanager.utils.FileUtil;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.adapter.UploadRecordAdapter;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.base.OnItemClickListener;
import com.quatatec.screensync.demo.data.FileRecord;
import com.quatatec.screensync.demo.socket.bean.FileSendBean;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.SharedPreUtils;
import com.quatatec.screensync.demo.utils.ToastUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadRecordActivity extends BaseActivity {

    private RecyclerView recordList;
    /**
     * The adapter and the click handler both index into this same list after it is de-duplicated
     * and reversed, so a tapped position maps to the matching record.
     */
    private List<FileRecord> records;

    /**
     * Path of the most recently tapped record.
     */
    private String selectedPath;
    private BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The responseSubCmd bytes are turned into a String with the platform default charset
            // and split by CommonUtils.extractMessage. With two or more parts, "Off" as the second
            // part finishes the activity. With one part, "no" shows a toast.
            byte[] subCmd = intent.getByteArrayExtra("responseSubCmd");
            List<String> array = CommonUtils.extractMessage(new String(subCmd));
            if (array.size() > 1) {
                if (array.get(1).equals("Off")) {
                    finish();
                }
            } else {
                if (array.get(0).equals("no")) {
                    ToastUtil.showToast("无法打开文件");
                }
            }
        }
    };

    @Override
    protected void initView() {
        recordList = findViewById(R.id.recyclerView);
    }

    @Override
    protected void initData() {
        super.initData();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FILE_SWITCH_RESPONSE");

        CommonUtils.registerLocalBroadcastReceiver(MyApp.getContext(),switchReceiver,intentFilter);

        // Both steps change this list in place: de-duplication first, then reversal. The adapter
        // therefore sees the reverse of the DAO's order with only the first record kept for each
        // path.
        records = MyApp.getInstance().getRecordDao().getAllRecords();
        removeDuplicateRecords(records);// 去除重复数据
        Collections.reverse(records);//将数组反转
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recordList.setLayoutManager(layoutManager);

        UploadRecordAdapter adapter = new UploadRecordAdapter(mContext, records, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Builds a one-element JSON array with the record's id, the file name and its
                // length. File.length() returns 0 for a file that does not exist, so such a record
                // still sends, with length 0.
                try {
                    selectedPath = records.get(position).getPath();
                    File file = new File(selectedPath);
                    String id = records.get(position).getId();
                    JSONArray array = new JSONArray();
                    JSONObject object = new JSONObject();
                    object.put("id", id);
                    object.put("name", file.getName());
                    object.put("length", file.length());
                    array.put(object);
                    socketService.sendData(new FileSendBean(array));
                    // Only the extensions ppt and pptx also open the PPT helper, which is told to
                    // load thumbnails itself from the selected path.
                    if (FileUtil.hasExtension(selectedPath, new String[]{"ppt", "pptx"})) {
                        Intent in = new Intent(mContext, PptHelperActivity.class);
                        in.putExtra("need_self_load_ppt_thumbnail", true);
                        in.putExtra("need_self_load_ppt_thumbnail_path", selectedPath);
                        mContext.startActivity(in);
                        // commit() writes the isLoadPPts flag synchronously before returning.
                        getSharedPreferences("ischoices", Context.MODE_PRIVATE).edit().putBoolean("isLoadPPts", true).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        recordList.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getContext(), switchReceiver);
        super.onDestroy();
    }

    @Override
    protected void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_send_file_records);
    }

    /**
     * For each index i, scans j from the end down to i+1 and removes later entries whose path
     * equals entry i's. Going downward keeps the indexes still to be visited valid after a
     * removal, so the first occurrence of each path survives. For example, paths [a,b,a,c,b]
     * become [a,b,c,b] at i=0 and then [a,b,c] at i=1. A null or empty list is returned untouched.
     */
    private List removeDuplicateRecords(List<FileRecord> list) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size() - 1; i++) {
                for (int j = list.size() - 1; j > i; j--) {
                    if (list.get(j).getPath().equals(list.get(i).getPath())) {
                        list.remove(j);
                    }
                }
            }
        }
        return list;
    }
}
