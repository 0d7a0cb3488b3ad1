/*
 * Shows local JPEG images in a four-column grid, with a header entry placed first in fileList for
 * the adapter to tell apart. initView builds the list, adapter and loader. startLoading then opens
 * a cancelable progress dialog, adds the header, runs the first load and subscribes to shot events
 * that trigger a reload. Each load rebuilds fileList in place from the loader's folders plus the
 * app directory. When neither yields an image, it falls back to scanning a fixed set of
 * directories. PicAdapter holds the same list instance, so the list is mutated and followed by
 * notifyDataSetChanged, never replaced.
 */
package com.quatatec.filemanager.fragment;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.quatatec.filemanager.R;
import com.quatatec.filemanager.adapter.PicAdapter;
import com.quatatec.filemanager.base.BaseFragment;
import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.filemanager.bean.FolderInfo;
import com.quatatec.filemanager.rx.RxBus;
import com.quatatec.filemanager.rx.event.MediaShotFinishEvent;
import com.quatatec.filemanager.utils.CommonUtil;
import com.quatatec.filemanager.utils.FileUtil;
import com.quatatec.filemanager.utils.LocalMediaLoader;
import com.quatatec.filemanager.widget.SimpleProgressDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//本地--->图片 简单图片管理
public class PhotoFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private LinearLayout emptyView;

    private PicAdapter adapter;
    /**
     * The instance PicAdapter holds; after startLoading, index 0 holds headerInfo, and each
     * rebuild puts it back first.
     */
    private ArrayList<FileInfo> fileList;
    /**
     * Images found in the app directory by the latest load; they are appended after the loader's
     * folders.
     */
    private ArrayList<FileInfo> folderFiles;


    private SimpleProgressDialog progressDialog;
    private LocalMediaLoader mediaLoader;

    /**
     * Only these suffixes are passed to listMediaFiles, both for the app directory and for the
     * fallback directories.
     */
    private String[] imageSuffixes = new String[]{"jpg", "jpeg"};

    private FileInfo headerInfo;//占位，用于区分不同界面类型的Item

    @Override
    public void onStop() {
        Log.e("PhotoF", " onStop() " + PhotoFragment.class.getSimpleName());
        // The loader is created in initView; the null check covers a stop that arrives before the
        // view was built.
        if (mediaLoader != null) {
            mediaLoader.destroy();
        }

        super.onStop();
    }

    //加载本地图片
    private void loadLocalPhotos() {
        mediaLoader.load(new LocalMediaLoader.LocalMediaLoadListener() {
            @Override
            public void onFoldersLoaded(List<FolderInfo> folders) {
                // A list holding only the header is kept as it is. Any other size is cleared and
                // restarted with the header, so a reload after a shot event does not duplicate
                // entries.
                if (fileList.size() != 1) {
                    fileList.clear();
                    fileList.add(headerInfo);
                }
                for (int i = 0; i < folders.size(); i++) {
                    // Folders whose path matches CommonUtil.isIgnoredKeyword are left out.
                    if (!CommonUtil.isIgnoredKeyword(folders.get(i).getPath())) {
                        fileList.addAll(folders.get(i).getFiles());
                    }
                }
                folderFiles = scanFolder(FileUtil.appDir);
                fileList.addAll(folderFiles);

                // Size 1 means only the header: neither the loader nor the app directory produced
                // an image, so the fixed directories are scanned instead. That scan sorts,
                // refreshes and closes the dialog from its own onComplete.
                if (fileList.size() == 1) {
                    scanPhotoDirs();

                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                if (fileList.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    // Sorting starts at size 3, which is the header plus at least two images.
                    if (fileList.size() > 2) {
                        CommonUtil.sortByModifiedTime(fileList);
                    }
                    adapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onLoadComplete() {
                // Dismissing here as well closes the dialog when loading ends, whichever branch
                // onFoldersLoaded took.
                progressDialog.dismiss();
            }
        });
    }

    private void scanPhotoDirs() {
        List<File> photoDirs = new ArrayList<>();
        photoDirs.add(new File(FileUtil.qqRecvDir));
        photoDirs.add(new File(FileUtil.qqRecvDirLegacy));
        photoDirs.add(new File(FileUtil.timRecvDir));
        photoDirs.add(new File(FileUtil.weixinDir));
        photoDirs.add(new File(FileUtil.weixinDownloadDir));
        photoDirs.add(new File(FileUtil.downloadDir));
        photoDirs.add(new File(Environment.getExternalStorageDirectory() + "/DCIM"));
        photoDirs.add(new File(FileUtil.appDir));

        // flatMap merges the file streams of all eight directories into one, and each emitted file
        // is appended to fileList after the header. No scheduler is set, so the observer runs on
        // whichever thread the sources emit on.
        Observable.fromIterable(photoDirs)
                .flatMap(new Function<File, Observable<File>>() {
                    @Override
                    public Observable<File> apply(File file) {

                        return LocalMediaLoader.listMediaFiles(file, imageSuffixes);
                    }
                }).subscribe(new Observer<File>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(File file) {
                FileInfo fileInfo = FileUtil.toFileInfo(file);
                fileList.add(fileInfo);
            }

            @Override
            public void onError(Throwable e) {
                // An error ends the stream; files already appended stay in the list, and only the
                // dialog is closed.
                progressDialog.dismiss();
            }

            @Override
            public void onComplete() {
                if (fileList.size() > 1) {
                    CommonUtil.sortByModifiedTime(fileList);
                }
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
            }

        });
    }

    /**
     * The dialog is cancelable, and cancelling it calls refreshData, which only clears the
     * adapter's selection and does not stop the load.
     */
    private void startLoading() {
        progressDialog = new SimpleProgressDialog(getActivity(), getResources().getString(R.string.data_loading));
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                refreshData();
            }
        });
        // Added before loadLocalPhotos so that the header sits at index 0 when the first folders
        // arrive and the size checks there count it.
        headerInfo = new FileInfo();
        headerInfo.setImageCaptureItem(true);

        fileList.add(headerInfo);
        loadLocalPhotos();
        registerShotReceiver();
    }


    private void registerShotReceiver() {
        // The subscription is kept in the inherited disposables collection. Events are observed on
        // the main thread because the reload touches views and the adapter.
        disposables.add(RxBus.getInstance().toFlowable(MediaShotFinishEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MediaShotFinishEvent>() {
                    @Override
                    public void accept(MediaShotFinishEvent event) throws Exception {
                        loadLocalPhotos();
                    }
                }));
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    public void initView() {
        recyclerView = rootView.findViewById(R.id.rv_list);
        emptyView = rootView.findViewById(R.id.ll_queshen);

        // The lists must exist before PicAdapter is built, since the adapter keeps this reference
        // and every later load mutates it.
        fileList = new ArrayList<>();
        folderFiles = new ArrayList<>();
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        mediaLoader = new LocalMediaLoader(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PicAdapter(getContext(), fileList);
        recyclerView.setAdapter(adapter);
        startLoading();
    }

    @Override
    public void refreshData() {
        // Only the adapter's selection is cleared; the images are not reloaded. sendNextFile in
        // LocalMainFragment calls this on the visible tab, and cancelling the dialog calls it too.
        adapter.clearSelection();
    }

    /**
     * Returns the images under one folder as FileInfo entries. The list holds whatever the
     * observer received by the time subscribe returns, and errors are ignored, leaving any files
     * already added.
     */
    private ArrayList<FileInfo> scanFolder(String folder) {
        List<File> photoDirs = new ArrayList<>();
        ArrayList<FileInfo> result = new ArrayList<>();
        photoDirs.add(new File(folder));

        Observable.fromIterable(photoDirs)
                .flatMap(new Function<File, Observable<File>>() {
                    @Override
                    public Observable<File> apply(File file) {

                        return LocalMediaLoader.listMediaFiles(file, imageSuffixes);
                    }
                }).subscribe(new Observer<File>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(File file) {
                FileInfo fileInfo = FileUtil.toFileInfo(file);
                result.add(fileInfo);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        return result;
    }


}
