/*
 * Previews image files in a full-screen pager, one ImagePreviewFragment per entry of the
 * "FileInfo" list read from the intent. initView finds the pager and then calls initData, which
 * reads the list, sets up the toolbar, installs SimpleFragmentAdapter and binds the listeners. The
 * toolbar title shows the page as "n/total" and is refreshed on each page change. For each page
 * the adapter reads the file at that entry's path and hands its bytes to the fragment as a Base64
 * string.
 */
package com.quatatec.filemanager;

import android.support.v4.app.Fragment;
import android.util.Base64;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quatatec.filemanager.base.BaseActivity;
import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.filemanager.fragment.ImagePreviewFragment;
import com.quatatec.filemanager.utils.CustomViewPager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ImagePreviewActivity extends BaseActivity {

    private Toolbar toolbar;
    private LinearLayout barLayout;

    private boolean barVisible = true;
    /**
     * Zero-based, but shown one-based in the title: with position 0 and three files the title
     * reads "1/3".
     */
    private int currentPosition = 0;//打开时，所在的位置
    private CustomViewPager previewPager;

    private List<FileInfo> fileInfos;

    public void initData() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Must be non-null, because the title, getCount and getItem all call size or get on it.
        fileInfos = getIntent().getParcelableArrayListExtra("FileInfo");
        barLayout = findViewById(R.id.bar_layout);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle((currentPosition + 1) + "/" + fileInfos.size());
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        previewPager.setAdapter(new SimpleFragmentAdapter(getSupportFragmentManager()));
        previewPager.setCurrentItem(currentPosition);
        previewPager.setIsPagingEnabled(true);
        bindListeners();
    }

    public void bindListeners() {
        previewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The page index is zero-based, so selecting index 2 shows "3/" followed by the
                // total.
                toolbar.setTitle((position + 1) + "/" + fileInfos.size());
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePreviewActivity.this.finish();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_preview;
    }

    @Override
    public void initView() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Assigned before initData runs, because initData sets the adapter and current item on it.
        previewPager = findViewById(R.id.preview_pager);
        initData();
        bindListeners();
    }


    public class SimpleFragmentAdapter extends FragmentPagerAdapter {
        ImagePreviewFragment currentFragment;

        public SimpleFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fileInfos.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call reads the whole file on the calling thread; FragmentPagerAdapter calls
            // getItem only when it holds no fragment for that position yet.
            currentFragment = ImagePreviewFragment.newInstance(readBase64(fileInfos.get(position).getPath()));
            return currentFragment;
        }
    }

    /**
     * The fragment decodes Base64 image data, so the file at path is handed over encoded; an
     * unreadable file gives "" and an empty page.
     */
    private static String readBase64(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 8192 bytes is appended in order.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The DEFAULT flag wraps long output with line breaks.
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            return "";
        }
    }
}
