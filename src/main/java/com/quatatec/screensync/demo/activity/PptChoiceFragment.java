/*
 * Lists the .ppt and .pptx files found under a folder of external storage and lets the user send
 * one of them. The folder is the "PATH" argument, and two specific paths also pull in extra
 * folders. initView builds the list over the shared fileList, shows the loading dialog and calls
 * loadFiles. loadFiles walks the folders on an IO thread and appends matches on the main thread,
 * then refreshes or hides the list when done. Tapping an item shows the upload dialog and
 * broadcasts the path; the "UP_LOAD_Finish" receiver closes that dialog, and cancelling it
 * broadcasts a stop request.
 */
package com.quatatec.screensync.demo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quatatec.filemanager.base.BaseFragment;
import com.quatatec.filemanager.utils.CommonUtil;
import com.quatatec.filemanager.utils.FileUtil;
import com.quatatec.filemanager.widget.SimpleProgressDialog;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.adapter.PPTAdapter;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.base.OnItemClickListener;
import com.quatatec.screensync.demo.socket.bean.FileBean;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PptChoiceFragment extends BaseFragment
{
    private RecyclerView recyclerView;
    private PPTAdapter adapter;
    private SimpleProgressDialog loadingDialog;

    private SimpleProgressDialog uploadDialog;

    /**
     * Backing list shared by reference with PPTAdapter: onNext appends here and the adapter reads
     * the same instance, so it is created before the adapter and never replaced.
     */
    private List<FileBean> fileList;

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_ppt_choice;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in initView; without it the local broadcast manager would
        // keep a reference to this fragment after destruction.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadFinishReceiver);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Only the dialog is closed on pause; the scan keeps running, and onComplete or onError
        // dismiss it again later.
        if (loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }

    }

    /**
     * The path is joined directly onto the external storage root, so it must start with a
     * separator: "/Download" becomes "<storage>/Download".
     */
    public static PptChoiceFragment newInstance(String path)
    {
        Bundle args = new Bundle();
        args.putString("PATH", path);
        PptChoiceFragment fragment = new PptChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadFiles(String rootPath)
    {
        List<File> pptFileList = new ArrayList<>();
        File file = new File(Environment.getExternalStorageDirectory() + rootPath);
        pptFileList.add(file);
        // Exact string match only; for this root three folders are scanned in total, while any
        // other root scans one, plus one more for the path checked below.
        if (rootPath.equals("/tencent/QQfile_recv"))
        {
            File qqTim = new File(Environment.getExternalStorageDirectory() + "/tencent/TIMfile_recv");
            pptFileList.add(qqTim);
            File qqAndroid = new File(Environment.getExternalStorageDirectory()
                    + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv");
            pptFileList.add(qqAndroid);
        }

        if (rootPath.equals("/tencent/micromsg/weixin"))
        {
            File weixinAndroid = new File(Environment.getExternalStorageDirectory() + "/tencent/MicroMsg/Download");
            pptFileList.add(weixinAndroid);
        }
        // Each root folder is expanded into its matching files, and all roots are merged into one
        // stream of File items.
        Observable.fromIterable(pptFileList)
                //把每一个文件展开成其中的ppt文件。
                .flatMap(new Function<File, Observable<File>>()
                {
                    @Override
                    public Observable<File> apply(File file)
                    {
                        return findPptFiles(file);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<File>()
        {

            @Override
            public void onSubscribe(Disposable d)
            {

            }

            @Override
            public void onNext(File file)
            {
                FileBean bean = FileUtils.getFileBeanFromFile(file);
                Log.e("文件路径", "文件路径：：：" + bean.getPath());
                // The adapter is not notified per item; a single refresh happens in onComplete
                // after all folders are read.
                fileList.add(bean);
            }

            @Override
            public void onError(Throwable e)
            {
                loadingDialog.dismiss();
            }

            @Override
            public void onComplete()
            {
                loadingDialog.dismiss();
                // An empty result hides the RecyclerView instead of refreshing it.
                if (fileList.size() > 0)
                {

                    adapter.notifyDataSetChanged();

                }
                else
                {
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void initView()
    {
        recyclerView = rootView.findViewById(R.id.rv_ppt);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        fileList = new ArrayList<>();
        adapter = new PPTAdapter(getContext(), fileList, new OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                //开启等待界面
                if (null != uploadDialog && !uploadDialog.isShowing())
                {
                    uploadDialog.setMessage(getResources().getString(R.string.compressing));
                    uploadDialog.show();
                }
                String filePath = fileList.get(position).getPath();
                // The dialog stays up until the "UP_LOAD_Finish" broadcast arrives or the user
                // cancels it.
                CommonUtil.sendFilePushBroadcast(getContext(), "SendFile", filePath);
            }
        });
        recyclerView.setAdapter(adapter);
        loadingDialog = new SimpleProgressDialog(getContext(), getResources().getString(R.string.loading));
        uploadDialog = new SimpleProgressDialog(getContext(), getResources().getString(R.string.compressing));
        // Shown before loadFiles starts, so the later dismiss in onComplete or onError always has
        // a dialog to close.
        loadingDialog.show();
        // Relies on arguments set by newInstance; the string is joined onto the storage root
        // inside loadFiles.
        loadFiles(getArguments().getString("PATH"));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UP_LOAD_Finish");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadFinishReceiver, intentFilter);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("ischoices", Context.MODE_PRIVATE);
        // commit writes both flags synchronously on the calling thread before initView continues.
        sharedPreferences.edit().putBoolean("ischoice", true).putBoolean("isLoadPPts", false).commit();

        uploadDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelling the upload dialog sends a stop request through the application
                // context, not the fragment's.
                CommonUtils.sendLocalBroadcast(MyApp.getContext(), "LOCAL_FILE_PUSH_RTSP_SERVER_STOP", null);

            }
        });


    }

    //静态的过滤ppt的方法。
    public static Observable<File> findPptFiles(File file)
    {
        // Depth-first expansion: a directory becomes the merged results of its children, and a
        // file emits itself only if it passes the filter. For a folder holding a.ppt, .b.pptx,
        // c.txt and sub/d.pptx, the result is a.ppt and sub/d.pptx.
        if (file.isDirectory())
        {
            // A folder that cannot be read lists nothing (null) and adds no files.
            File[] children = file.listFiles();
            return Observable.fromIterable(Arrays.asList(children == null ? new File[0] : children)) //把数组拼成list
                    //递归展开每一个子文件。
                    .flatMap(new Function<File, Observable<File>>()
                    {
                        @Override
                        public Observable<File> apply(File file)
                        {
                            return findPptFiles(file);
                        }
                    });
        }
        else
        {
            return Observable.just(file)
                    .filter(new Predicate<File>()
                    {
                        @Override
                        public boolean test(File file)
                        {
                            // Hidden files are skipped even with a matching extension, and only
                            // the two listed extensions are accepted.
                            return !file.isHidden() && FileUtil.hasExtension(file.getAbsolutePath(), new String[]{"ppt", "pptx"});
                        }
                    });
        }
    }

    /**
     * Registered for "UP_LOAD_Finish" in initView; it only ever closes the upload dialog and never
     * reopens it.
     */
    public BroadcastReceiver uploadFinishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Objects.equals(intent.getAction(), "UP_LOAD_Finish"))
            {
                if (uploadDialog != null)
                {
                    uploadDialog.dismiss();
                }

                // The flag defaults to false, so a finish broadcast without this extra is treated
                // as a success and shows no error toast.
                boolean uploadFailed = intent.getBooleanExtra("file_transfer_error_flag", false);

                if (uploadFailed)
                {
                    Toast.makeText(context, "文件上传出错了...", Toast.LENGTH_LONG).show();
                }

            }
        }
    };


}
