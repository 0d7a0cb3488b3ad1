/*
 * PPT file picker built from four tabs over a ViewPager. Three tabs are PptChoiceFragment
 * instances, each given a directory path, and the fourth is an AllMainFragment. The tab strip and
 * the pager follow each other in both directions. initData creates a connecting progress dialog,
 * and bindConnection takes the connection manager from socketService when that service is
 * available.
 */
package com.quatatec.screensync.demo.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.quatatec.filemanager.adapter.TabPagerAdapter;
import com.quatatec.filemanager.fragment.AllMainFragment;
import com.quatatec.filemanager.utils.StatusBarUtil;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.IConnectionManager;
import com.quatatec.filemanager.widget.SimpleProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * PPT文件选择
 */
public class PptChoiceActivity extends BaseActivity {

    private ViewPager viewPager;
    private SimpleProgressDialog progressDialog;
    private List<String> tabTitles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Stays null until bindConnection finds a non-null socketService.
     */
    private IConnectionManager connectionManager = null;


    @Override
    protected void initView() {
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewpager);

        // The titles and the fragments are paired by position in TabPagerAdapter, so the two lists
        // must be added to in the same order.
        tabTitles.add("下载");
        tabTitles.add("QQ");
        tabTitles.add("微信");
        tabTitles.add("更多");
        // Each PptChoiceFragment gets a directory path string, and AllMainFragment is used for the
        // last tab.
        fragments.add(PptChoiceFragment.newInstance("/Download"));
        fragments.add(PptChoiceFragment.newInstance("/tencent/QQfile_recv"));
        fragments.add(PptChoiceFragment.newInstance("/tencent/micromsg/weixin"));
        fragments.add(new AllMainFragment());
        TabPagerAdapter mPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles, fragments);
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setCurrentItem(0);

        // A limit of 5 is more than the four pages, so every page stays created and keeps its
        // state while switching tabs.
        viewPager.setOffscreenPageLimit(5);
        tabLayout.setupWithViewPager(viewPager);
        // Tabs are built from the adapter's page titles. Page swipes update the selected tab
        // through the listener added next.
        tabLayout.setTabsFromPagerAdapter(mPagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab jumps straight to its page without a smooth scroll.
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
    protected void initData() {
        super.initData();
        // Uses the lower-case fileconnect string resource, which is a different resource from the
        // Fileconnect one used in FileActivity.
        progressDialog = new SimpleProgressDialog(mContext, getResources().getString(R.string.fileconnect));
    }

    @Override
    protected void bindConnection() {
        // Skipped when socketService is null, which leaves connectionManager null.
        if (socketService != null) {
            connectionManager = socketService.getConnectionManager();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ppt_choice);
        StatusBarUtil.setStatusBarColor(this, R.color.grayColor, false);
    }
}
