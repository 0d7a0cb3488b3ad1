/*
 * Lists local videos in a four-column grid behind a capture header entry, revealing them a page at
 * a time through the refresh layout's load-more gesture. loadVideos gathers every video into
 * allFiles, sorts it and copies the first page into fileList, the list VideoAdapter holds.
 * onLoadMore then appends later slices of allFiles. The page counter links the two: each load
 * resets it and each full slice advances it. A MediaShotFinishEvent reruns the whole load from
 * page one.
 */
package com.quatatec.filemanager.fragment;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.quatatec.filemanager.R;
import com.quatatec.filemanager.adapter.VideoAdapter;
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

//本地--->视频管理
public class VideoFragment extends BaseFragment {
    private SmartRefreshLayout refreshLayout;
    private VideoAdapter adapter;

    /**
     * Full sorted result of the latest load. It is replaced on each load, and the load-more
     * handler reads its slices.
     */
    private ArrayList<FileInfo> allFiles;
    /**
     * The instance VideoAdapter holds: the header plus the pages appended so far.
     */
    private ArrayList<FileInfo> fileList;
    private ArrayList<FileInfo> scannedFiles;

    private SimpleProgressDialog progressDialog;
    private FileInfo headerInfo;
    private LocalMediaLoader mediaLoader;

    /**
     * Only these suffixes are used when the app directory is scanned; the loader's folders are
     * taken as delivered.
     */
    private String[] videoSuffixes = new String[]{".mp4", ".mkv", ".avi", ".webm", ".flv", ".mov"};

    /**
     * Number of the next page to append once a load has run; together with pageSize 24, it sets
     * the slice bounds.
     */
    int page = 1;
    int pageSize = 24;
    /**
     * Captured once in initView and compared with Android P during each load.
     */
    private int sdkVersion;

    @Override
    public void onStop() {
        Log.e("VideoFragment", " onStop() " + VideoFragment.class.getSimpleName());
        if (mediaLoader != null) {
            mediaLoader.destroy();
        }
        super.onStop();
    }

    private void registerShotReceiver() {
        disposables.add(RxBus.getInstance().toFlowable(MediaShotFinishEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MediaShotFinishEvent>() {
                    @Override
                    public void accept(MediaShotFinishEvent event) throws Exception {
                        loadVideos();
                    }
                }));
    }

    private void loadVideos() {
        mediaLoader.load(new LocalMediaLoader.LocalMediaLoadListener() {

            @Override
            public void onFoldersLoaded(List<FolderInfo> folders) {
                allFiles = new ArrayList<>();
                for (int i = 0; i < folders.size(); i++) {
                    // Above Android P every folder is kept. On P or below, folders matching
                    // isIgnoredPackage are skipped and the app directory is scanned in addition.
                    if (sdkVersion > Build.VERSION_CODES.P || !(CommonUtil.isIgnoredPackage(folders.get(i).getPath()))) {
                        allFiles.addAll(folders.get(i).getFiles());
                    }
                }
                if (sdkVersion <= Build.VERSION_CODES.P) {
                    scannedFiles = scanFolder(FileUtil.appDir);
                    allFiles.addAll(scannedFiles);
                }
                // Lists of up to two files keep the order the loader and scan gave them.
                if (allFiles.size() > 2) {
                    CommonUtil.sortByModifiedTime(allFiles);
                }

                int fromIndex = 0;
                List<FileInfo> currentPageFiles;
                // Every load shows the first page again. With page 1 the first cut is
                // subList(0, 23), which gives 23 files. The next page starts at index 23, so no
                // file is skipped.
                page = 1;
                // With 24 files or fewer, everything fits in one page and load-more is turned off;
                // for example, 10 files show all 10 at once.
                if (allFiles.size() > pageSize) {
                    currentPageFiles = allFiles.subList(fromIndex, page * pageSize - 1);
                    page++;
                    refreshLayout.setEnableLoadMore(true);
                } else {
                    currentPageFiles = allFiles;
                    refreshLayout.setEnableLoadMore(false);
                }

                // The media duration is read for the adapter to show, and only for
                // the files being shown. The cost therefore grows with the page, not with the whole library.
                for (int j = 0; j < currentPageFiles.size(); j++) {
                    currentPageFiles.get(j).setDuration(FileUtil.getMediaDuration(currentPageFiles.get(j).getPath()));
                }

                // A list holding only the header is appended to directly. Otherwise it is cleared
                // back to the header first, so a reload replaces the grid instead of extending it.
                if (fileList.size() != 1) {
                    fileList.clear();
                    fileList.add(headerInfo);
                }
                fileList.addAll(currentPageFiles);
                adapter.notifyDataSetChanged();

                progressDialog.dismiss();
            }

            @Override
            public void onLoadComplete() {
                progressDialog.dismiss();
            }
        });
    }

    private void initRefresh() {
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_list);
        refreshLayout = rootView.findViewById(R.id.refresh_list);
        int spanCount = 4; //每行展示4个item
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoAdapter(getContext(), fileList);
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh is off; the layout serves only the load-more gesture.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                List<FileInfo> currentPageFiles;
                // Worked for 60 files after the first load, with page at 2: 60 > 48 appends
                // subList(23, 47), 24 files, and page becomes 3. Then 60 > 72 fails, so
                // subList(47, 60) adds the last 13 and load-more is turned off, for 23 + 24 + 13 =
                // 60 in all.
                if (allFiles.size() > page * pageSize) {
                    // 各页以 page * pageSize - 1 为界，与首页保持一致
                    currentPageFiles = allFiles.subList((page - 1) * pageSize - 1, page * pageSize - 1);
                    page++;
                } else {
                    currentPageFiles = allFiles.subList((page - 1) * pageSize - 1, allFiles.size());
                    refreshLayout.setEnableLoadMore(false);
                }
                for (int j = 0; j < currentPageFiles.size(); j++) {
                    currentPageFiles.get(j).setDuration(FileUtil.getMediaDuration(currentPageFiles.get(j).getPath()));
                }
                fileList.addAll(currentPageFiles);
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
                // finishLoadMore ends the footer's loading state so the gesture can fire again
                // while load-more stays enabled.
                refreshLayout.finishLoadMore();
            }
        });
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_video_list;
    }

    @Override
    public void initView() {
        // Read before loadVideos, whose folder filter and app-directory scan depend on it.
        sdkVersion = Build.VERSION.SDK_INT;
        fileList = new ArrayList<>();
        allFiles = new ArrayList<>();
        scannedFiles = new ArrayList<>();

        // initRefresh must follow the list setup, because VideoAdapter is handed fileList. It must
        // also precede loadVideos, which calls setEnableLoadMore on the layout looked up here.
        initRefresh();

        progressDialog = new SimpleProgressDialog(getActivity(), getResources().getString(R.string.data_loading));
        progressDialog.setCancelable(true);
        progressDialog.show();

        headerInfo = new FileInfo();
        headerInfo.setVideoCaptureItem(true);
        // The header goes in first so that the size check in loadVideos sees a list of one on the
        // first load.
        fileList.add(headerInfo);
        mediaLoader = new LocalMediaLoader(getActivity(), 2);
        loadVideos();
        registerShotReceiver();
    }

    @Override
    public void refreshData() {
        // Only the adapter's selection is refreshed; the videos are not reloaded.
        adapter.refreshSelection();
    }

    /**
     * Returns the videos under one folder as FileInfo entries. The list holds what the observer
     * received before subscribe returned, and errors are dropped.
     */
    private ArrayList<FileInfo> scanFolder(String folder) {
        List<File> videoDirs = new ArrayList<>();
        ArrayList<FileInfo> result = new ArrayList<>();
        videoDirs.add(new File(folder));

        Observable.fromIterable(videoDirs)
                .flatMap(new Function<File, Observable<File>>() {
                    @Override
                    public Observable<File> apply(File file) {

                        return LocalMediaLoader.listMediaFiles(file, videoSuffixes);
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
