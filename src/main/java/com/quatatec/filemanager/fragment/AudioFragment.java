/*
 * Shows audio files in two expandable groups. initView builds the list, the adapter over the
 * shared items list and a progress dialog, then calls loadAudioFiles. That method asks
 * LocalMediaLoader in mode 3 for folders. The listener sorts each file into the music header or
 * the recording header by extension, replaces the adapter data with both headers and closes the
 * dialog. refreshData only redraws selection state through the adapter.
 */
package com.quatatec.filemanager.fragment;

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
import com.quatatec.filemanager.utils.FileUtil;
import com.quatatec.filemanager.utils.LocalMediaLoader;
import com.quatatec.filemanager.widget.SimpleProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * description：音乐音频fragment
 */


public class AudioFragment extends BaseFragment {
    private ExpandableAdapter adapter;
    private ArrayList<MultiItemEntity> items;
    /**
     * Both headers are rebuilt in each onFoldersLoaded call, so children from an earlier load
     * never carry over.
     */
    private SubItem musicItem, recordItem;
    private List<FileInfo> audioFiles = new ArrayList<>();
    private SimpleProgressDialog progressDialog;
    private String[] audioExtensions = new String[]{"mp3", "flac", "ogg", "wav", "aac", "amr"};//音频后缀


    private void loadAudioFiles() {
        LocalMediaLoader mediaLoader = new LocalMediaLoader(getActivity(), 3);
        LocalMediaLoader.LocalMediaLoadListener loadListener = new LocalMediaLoader.LocalMediaLoadListener() {
            @Override
            public void onFoldersLoaded(List<FolderInfo> folders) {
                // A load delivered again starts from empty headers.
                musicItem = new SubItem("音乐文件");
                recordItem = new SubItem("录音文件");
                // When no folders arrive, the list is left as it was, and the dialog is closed by
                // onLoadComplete instead.
                if (folders.size() > 0) {
                    for (int i = 0; i < folders.size(); i++) {
                        for (int j = 0; j < folders.get(i).getFiles().size(); j++) {
                            List<FileInfo> files = folders.get(i).getFiles();
                            // Following FileUtil.hasExtension, a path ending in .flac goes under
                            // music, one ending in .amr goes under recordings, and a file matching
                            // neither set, such as .mp4, is left out.
                            if (FileUtil.hasExtension(files.get(j).getPath(), new String[]{"mp3", "flac", "ogg"})) {
                                musicItem.addSubItem(files.get(j));
                            } else if (FileUtil.hasExtension(files.get(j).getPath(), new String[]{"wav", "aac", "amr"})) {
                                recordItem.addSubItem(files.get(j));
                            }
                        }
                    }
                    // items is the same list handed to the adapter in initView. Clearing it before
                    // adding means a repeated load shows two headers, not four.
                    items.clear();
                    items.add(musicItem);
                    items.add(recordItem);
                    // The adapter receives the rebuilt list and is told to redraw.
                    adapter.setNewData(items);
                    adapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onLoadComplete() {
                // Closes the dialog even when no folders came back.
                progressDialog.dismiss();
            }
        };
        mediaLoader.load(loadListener);
    }

    @Override
    public void refreshData() {
        adapter.notifySelectedChanged();
    }

    @Override
    public void onStop() {
        Log.e("AudioF", " onStop() " + AudioFragment.class.getSimpleName());
        // A separate LocalMediaLoader for mode 3 is built here only to call destroy before the
        // framework's onStop.
        LocalMediaLoader mediaLoader = new LocalMediaLoader(getActivity(), 3);
        mediaLoader.destroy();
        super.onStop();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_list;
    }


    @Override
    public void initView() {
        RecyclerView rv_list = rootView.findViewById(R.id.rv_list);
        // items has to exist before the adapter and before loading starts, because the load
        // callback clears and refills it.
        items = new ArrayList<>();
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ExpandableAdapter(items);
        rv_list.setAdapter(adapter);
        progressDialog = new SimpleProgressDialog(getActivity(), getResources().getString(R.string.data_loading));
        // Cancelable, so the user can close the dialog with back before loading finishes.
        progressDialog.setCancelable(true);
        progressDialog.show();
        // Loading starts last, so the adapter and the dialog are ready when the listener fires.
        loadAudioFiles();
    }

}
