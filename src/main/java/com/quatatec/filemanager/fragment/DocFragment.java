/*
 * Shows document files in four expandable groups: EXCEL, PDF, WORD and PPT. initView shows a
 * progress dialog and calls loadMediaFiles. Its LocalMediaLoader callback, in mode 4, creates new
 * headers, fills documentFiles from the folders it gets, and then calls scanDocuments.
 * scanDocuments walks a fixed set of FileUtil directories through listDocFiles and adds each
 * readable, visible file whose extension is in docExtensions and whose path is not already listed.
 * When the walk completes, it sorts the files into the headers and replaces the adapter data.
 * scanDocuments depends on the headers created in onFoldersLoaded, so it has to run after them.
 */
package com.quatatec.filemanager.fragment;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.quatatec.filemanager.R;
import com.quatatec.filemanager.adapter.ExpandableAdapter;
import com.quatatec.filemanager.base.BaseFragment;
import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.filemanager.bean.FolderInfo;
import com.quatatec.filemanager.bean.SubItem;
import com.quatatec.filemanager.utils.CommonUtil;
import com.quatatec.filemanager.utils.FileUtil;
import com.quatatec.filemanager.utils.LocalMediaLoader;
import com.quatatec.filemanager.widget.SimpleProgressDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * description：文档fragment
 */

public class DocFragment extends BaseFragment {
    private ExpandableAdapter adapter;
    private ArrayList<MultiItemEntity> items;
    private SubItem wordItem, pptItem, excelItem, pdfItem;
    /**
     * Shared by the loader callback, which clears and refills it, and the scan, which appends to
     * it and then reads it.
     */
    private List<FileInfo> documentFiles = new ArrayList<>();
    private SimpleProgressDialog progressDialog;
    /**
     * Static, so a change made in onFoldersLoaded stays for every later DocFragment in the
     * process. The starting list has no xls, xlsx or pdf, so the scan skips those files until the
     * list is widened.
     */
    private static String[] docExtensions = new String[]{"doc", "docx", "dot", "ppt", "pptx"};
    private Context context;

    @Override
    public void onStop() {
        Log.e("DocF", " onStop() " + DocFragment.class.getSimpleName());
        LocalMediaLoader mediaLoader = new LocalMediaLoader(getActivity(), 4);
        mediaLoader.destroy();
        super.onStop();
    }

    private void scanDocuments() {
        List<File> rootDir = new ArrayList<>();
        // Any of these roots may be missing. listDocFiles treats a missing path as a
        // non-directory, and canRead then filters it out without an error.
        rootDir.add(new File(FileUtil.appDir));
        rootDir.add(new File(FileUtil.qqRecvDir));
        rootDir.add(new File(FileUtil.qqRecvDirLegacy));
        rootDir.add(new File(FileUtil.timRecvDir));
        rootDir.add(new File(FileUtil.weixinDir));
        rootDir.add(new File(FileUtil.weixinDownloadDir));
        rootDir.add(new File(FileUtil.downloadDir));
        // No scheduler is set, so the whole walk and the Observer run on the thread that calls
        // subscribe, here the loader's callback. flatMap merges the streams from each root into
        // one.
        Observable.fromIterable(rootDir)
                .flatMap(new Function<File, Observable<File>>() {
                    @Override
                    public Observable<File> apply(File file) {
                        return listDocFiles(file);
                    }
                })
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(File file) {
                        // A file the loader already gave is not added twice.
                        for (FileInfo info : documentFiles) {
                            if (info.getPath().equals(file.getPath())) {
                                return;
                            }
                        }
                        FileInfo fileInfo = FileUtil.toFileInfo(file);
                        documentFiles.add(fileInfo);
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        if (documentFiles.size() > 0) {
                            // Sorting happens before files are sent to the headers, so each header
                            // keeps the sorted order.
                            CommonUtil.sortByModifiedTime(documentFiles);
                            for (int j = 0; j < documentFiles.size(); j++) {
                                // The first matching set wins. report.pptx goes to PPT. A loader
                                // file such as notes.txt matches no set and is shown nowhere.
                                // Loader files do not pass through docExtensions, so xls and pdf
                                // files from the loader are grouped even while the scan ignores
                                // them.
                                if (FileUtil.hasExtension(documentFiles.get(j).getPath(), new String[]{"doc", "docx", "dot"})) {
                                    wordItem.addSubItem(documentFiles.get(j));
                                } else if (FileUtil.hasExtension(documentFiles.get(j).getPath(), new String[]{"ppt", "pptx"})) {
                                    pptItem.addSubItem(documentFiles.get(j));
                                } else if (FileUtil.hasExtension(documentFiles.get(j).getPath(), new String[]{"xls", "xlsx"})) {
                                    excelItem.addSubItem(documentFiles.get(j));
                                } else if (FileUtil.hasExtension(documentFiles.get(j).getPath(), new String[]{"pdf"})) {
                                    pdfItem.addSubItem(documentFiles.get(j));
                                }
                            }
                            // The display order, EXCEL, PDF, WORD, PPT, differs from the order in
                            // which the checks above run.
                            items.clear();
                            items.add(excelItem);
                            items.add(pdfItem);
                            items.add(wordItem);
                            items.add(pptItem);
                            adapter.setNewData(items);
                            adapter.notifyDataSetChanged();
                        } else if (items.size() == 0)
                            Log.d("LocalMainFragment", "sorry,没有读取到文件!");
                        // Reached on every completion, whether or not any files were found.
                        progressDialog.dismiss();
                    }
                });
    }

    private void loadMediaFiles() {
        LocalMediaLoader mediaLoader = new LocalMediaLoader(getActivity(), 4);
        LocalMediaLoader.LocalMediaLoadListener loadListener = new LocalMediaLoader.LocalMediaLoadListener() {
            @Override
            public void onFoldersLoaded(List<FolderInfo> folders) {
                // Every load, a new view's or one delivered again, starts from empty headers.
                excelItem = new SubItem("EXCEL");
                pdfItem = new SubItem("PDF");
                wordItem = new SubItem("WORD");
                pptItem = new SubItem("PPT");
                // Cleared so that a repeated load does not list the earlier load's files again.
                documentFiles.clear();
                if (folders.size() > 0) {
                    for (int i = 0; i < folders.size(); i++) {
                        List<FileInfo> fileInfoList = folders.get(i).getFiles();
                        documentFiles.addAll(fileInfoList);
                    }
                }
                // Widened only when the loader found nothing; this adds xls, xlsx and pdf to what
                // the scan accepts.
                if (documentFiles.size() == 0) {
                    docExtensions = new String[]{"doc", "docx", "dot", "ppt", "pptx", "xls", "xlsx", "pdf"};
                }
                // The scan is started from inside the callback, after the headers and
                // documentFiles are ready.
                scanDocuments();
            }

            @Override
            public void onLoadComplete() {
                // Closes the dialog. The scan's own completion or error also closes it.
                progressDialog.dismiss();
            }
        };
        mediaLoader.load(loadListener);
    }



    @Override
    public int getLayoutId() {
        return R.layout.fragment_list;
    }


    @Override
    public void initView() {
        context=getContext();
        RecyclerView rv_list = rootView.findViewById(R.id.rv_list);
        items = new ArrayList<>();
        rv_list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ExpandableAdapter(items);
        rv_list.setAdapter(adapter);
        progressDialog = new SimpleProgressDialog(context, getResources().getString(R.string.data_loading));
        progressDialog.setCancelable(true);
        progressDialog.show();
        // Loading starts last, so the adapter, the items list and the dialog already exist when
        // the callbacks use them.
        loadMediaFiles();
    }

    @Override
    public void refreshData() {
        adapter.notifySelectedChanged();
    }

    /**
     * Walks the tree depth-first. A directory becomes the merged streams of its children, and
     * anything else becomes a stream of that one file, kept only if it is readable, not hidden and
     * has an extension in docExtensions. For example, a root holding a.doc and sub/b.ppt emits
     * both, while an empty directory emits nothing. The method is static, so it reads the shared
     * docExtensions at the moment each file is tested.
     */
    public static Observable<File> listDocFiles(final File root) {
        if (root.isDirectory()) {
            // listFiles() gives null for unreadable directories
            File[] children = root.listFiles();
            return Observable.fromIterable(Arrays.asList(children != null ? children : new File[0])).flatMap(new Function<File, Observable<File>>() {
                @Override
                public Observable<File> apply(File file) {
                    return listDocFiles(file);
                }
            });
        } else {
            return Observable.just(root).filter(new Predicate<File>() {
                @Override
                public boolean test(File file) throws Exception {
                    return file.canRead() && !file.isHidden()
                            && FileUtil.hasExtension(file.getAbsolutePath(), docExtensions);
                }
            });
        }
    }
}
