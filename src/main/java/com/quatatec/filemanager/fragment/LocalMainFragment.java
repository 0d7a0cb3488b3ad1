/*
 * Hosts the five local-storage tabs in a pager and runs the upload bar beneath them. Child tabs
 * report picks as local broadcasts. checkReceiver either stores a single pick in currentInfo or
 * queues multi-picks in selectedFiles, and then redraws the label. A click on the button, or a
 * later sendNextFile call, hands one path at a time to CommonUtil.sendFilePushBroadcast, taking
 * queued files from index 0. Switching tabs discards the queue and resets the label.
 */
package com.quatatec.filemanager.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quatatec.filemanager.R;
import com.quatatec.filemanager.adapter.TabPagerAdapter;
import com.quatatec.filemanager.base.BaseFragment;
import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.filemanager.utils.CommonUtil;
import com.quatatec.filemanager.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

//本地界面首顶层页面
public class LocalMainFragment extends BaseFragment {
    TabLayout tabLayout;
    ViewPager viewPager;
    View sendLayout;
    TextView sendText;
    /**
     * Parallel to tabFragments: the title at index i labels the fragment at index i, so both lists
     * must be filled in the same order.
     */
    private List<String> tabTitles = new ArrayList<>();
    private List<Fragment> tabFragments = new ArrayList<>();
    /**
     * Latest file reported by a "check" broadcast; each report replaces it. It is sent only when
     * the queue branch of the click handler does not apply.
     */
    private FileInfo currentInfo;
    /**
     * Upload queue filled by "picCheck" and trimmed by "uncheck". Sending always takes and removes
     * the head, so files leave in the order they were picked.
     */
    private List<FileInfo> selectedFiles = new ArrayList<>();

    /**
     * The arguments bundle is empty and is attached only so the fragment has one.
     */
    public static LocalMainFragment newInstance() {
        Bundle args = new Bundle();
        LocalMainFragment fragment = new LocalMainFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_local;
    }

    @Override
    public void initView() {
        tabLayout = rootView.findViewById(R.id.tl_myfile);
        viewPager = rootView.findViewById(R.id.vp_myfile);
        sendLayout = rootView.findViewById(R.id.rl_send);
        sendText = rootView.findViewById(R.id.tv_send);
        // initData has to run before setupTabs, because the pager adapter is built from the lists
        // it fills. Broadcasts sent before the receiver is registered are not delivered.
        initData();
        sendText.setText("上传（0/5)");
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the first tab with a non-empty queue, each click sends one file and drops it
                // from the queue; further clicks or sendNextFile send the rest. Any other case
                // falls back to the single current file, which is sent but kept.
                if (viewPager.getCurrentItem() == 0 && selectedFiles.size() > 0) {
                    CommonUtil.sendFilePushBroadcast(getContext(), "SendFile",
                            selectedFiles.get(0).getPath());
                    selectedFiles.remove(0);
                } else if (currentInfo != null) {
                    // The flag is written with commit, so it is stored synchronously before the
                    // broadcast goes out.
                    getContext().getSharedPreferences("ischoices", Context.MODE_PRIVATE).edit().putBoolean("ischoice", false).commit();
                    Log.e("LocalMain", "onItemClick: from ischoice false");
                    CommonUtil.sendFilePushBroadcast(getContext(), "SendFile",
                            currentInfo.getPath());
                }
            }
        });
        setupTabs();
    }

    private void initData() {
        // Filled once: a rebuilt view keeps the tab fragments that the child fragment manager
        // still holds.
        if (tabFragments.isEmpty()) {
            tabTitles.add("图片");
            tabTitles.add("音乐");
            tabTitles.add("视频");
            tabTitles.add("课件");
            tabTitles.add("更多");
            tabFragments.add(new PhotoFragment());
            tabFragments.add(new AudioFragment());
            tabFragments.add(new VideoFragment());
            tabFragments.add(new DocFragment());
            tabFragments.add(new AllMainFragment());
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("check");
        intentFilter.addAction("picCheck");
        intentFilter.addAction("uncheck");
        // Selection events from the child tabs arrive as local broadcasts with these three
        // actions, while the view exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(checkReceiver, intentFilter);
        // Both preference flags are reset to false each time the view is built, with a synchronous
        // commit.
        getContext().getSharedPreferences("ischoices", Context.MODE_PRIVATE).edit().
                putBoolean("ischoice", false).putBoolean("isLoadPPts", false).commit();
    }

    private void setupTabs() {
        // The adapter receives these same list instances, so a tab's position matches the index
        // into tabFragments that sendNextFile uses.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), tabTitles, tabFragments);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // With five pages and a limit of five, the pager keeps every tab's fragment alive, so each
        // tab builds its content once instead of on every swipe.
        viewPager.setOffscreenPageLimit(5);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 4 is the fifth fragment added in initData; the upload bar is hidden
                // only there.
                if (tab.getPosition() == 4) {
                    sendLayout.setVisibility(View.GONE);
                } else {
                    sendLayout.setVisibility(View.VISIBLE);
                }
                // Every switch drops the queue and shows the empty label, so picks made on one tab
                // are not sent from another.
                updateSendButton(null);
                selectedFiles.clear();
                viewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    @Override
    public void onDestroyView() {
        // Pairs with the registration in initData, which runs each time the view is built.
        // LocalBroadcastManager would otherwise hold one registration per view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(checkReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null file resets the label and makes the button unclickable. Otherwise the label shows the
     * file's size as formatted by FileUtil.
     */
    public void updateSendButton(FileInfo info) {
        if (info == null) {
            sendText.setText("上传（0/5）");
            sendText.setClickable(false);
        } else {
            sendText.setClickable(true);
            sendText.setText("上传（" + FileUtil.formatFileSize(info.getSize()) + "）");
        }
    }

    /**
     * An empty list shows zero bytes and disables the button. Otherwise the label shows the number
     * of queued files; for example, two queued photos give 2/5.
     */
    public void updateSendButtonCount(List<FileInfo> selectedFiles) {
        if (selectedFiles.size() == 0) {
            String space = String.format("已选%s", "0B");
            sendText.setText("上传（" + space + "）");
            sendText.setClickable(false);
        } else {
            long totalSize = 0;
            for (int i = 0; i < selectedFiles.size(); i++) {
                totalSize += selectedFiles.get(i).getSize();
            }
            sendText.setText("上传（" + selectedFiles.size() + "/5）");
            sendText.setClickable(true);
        }
    }

    /**
     * Each action carries its file under the "info" extra. "check" replaces the single current
     * file, while "picCheck" and "uncheck" add to or remove from the queue and redraw the count.
     */
    public BroadcastReceiver checkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "check")) {
                FileInfo fileInfo = intent.getParcelableExtra("info");
                currentInfo = fileInfo;
                updateSendButton(currentInfo);
            } else if (Objects.equals(intent.getAction(), "picCheck")) {
                FileInfo fileInfo = intent.getParcelableExtra("info");
                selectedFiles.add(fileInfo);
                updateSendButtonCount(selectedFiles);
            } else if (Objects.equals(intent.getAction(), "uncheck")) {
                FileInfo fileInfo = intent.getParcelableExtra("info");
                selectedFiles.remove(fileInfo);
                updateSendButtonCount(selectedFiles);
            }
        }
    };


    /**
     * Sends and removes the head of the queue, then returns false. Once the queue is empty, it
     * asks the visible tab to refresh, resets the label and returns true, so a caller can repeat
     * the call until it gets true.
     */
    public boolean sendNextFile() {
        if (selectedFiles.size() > 0) {
            Log.d("upLoadFinish", "" + selectedFiles.size());
            CommonUtil.sendFilePushBroadcast(getContext(), "SendFile",
                    selectedFiles.get(0).getPath());
            selectedFiles.remove(0);//用户上传过一张图片后把这张图片清理掉
            return false;
        } else {
            BaseFragment currentFragment = (BaseFragment) tabFragments.get(viewPager.getCurrentItem());
            currentFragment.refreshData();
            updateSendButton(null);
            return true;
        }
    }

}
