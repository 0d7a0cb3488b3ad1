/*
 * Drives the receiver's ppt from the phone. Once the socket service is bound, the activity asks
 * for thumbnails and for the courseware list. The receiver's replies come back as local broadcasts
 * to pptReceiver. A thumbnail reply rebuilds the pager and the strip, saves each image through
 * UploadService and moves to the reported page; the other replies only move the pager. Swipes,
 * strip taps and the last/next buttons send commands for fileId. currentPage keeps the page last
 * shown, so a page the receiver reported is not sent back.
 */
package com.quatatec.screensync.demo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;

import com.quatatec.filemanager.fragment.ImagePreviewFragment;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.adapter.BottomPPTAdapter;
import com.quatatec.screensync.demo.adapter.CourseWareAdapter;
import com.quatatec.screensync.demo.adapter.SimpleFragmentAdapter;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.base.OnItemClickListener;
import com.quatatec.screensync.demo.data.CoursewareInfo;
import com.quatatec.screensync.demo.socket.bean.CourseWareBean;
import com.quatatec.screensync.demo.socket.bean.PPTSendBean;
import com.quatatec.screensync.demo.socket.bean.QueryThumbBean;
import com.quatatec.screensync.demo.socket.server.UploadService;
import com.quatatec.screensync.demo.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PPT助手: the pages of the ppt the receiver shows, its thumbnail strip and the courseware list.
 * A ppt is named by its file name. Replies (responseSubCmd): queryThumbResponse {message: name,
 * pageIndex, thumbList: [Base64 image]}; switchPageResponse, playNextResponse and playLastResonse
 * {message: name, pageIndex}; coursewareQueryResponse {coursewareList: [{name}]}. Pages count from 0.
 */
public class PptHelperActivity extends BaseActivity {

    private ViewPager pager;
    private SimpleFragmentAdapter pageAdapter;
    private BottomPPTAdapter bottomAdapter;
    private CourseWareAdapter courseWareAdapter;
    private List<String> thumbs = new ArrayList<>();
    private List<CoursewareInfo> courseWares = new ArrayList<>();
    private String fileId;///< 当前ppt
    /**
     * This is the page last shown or sent; onPageSelected compares against it to tell the
     * receiver's moves from the user's.
     */
    private int currentPage;

    private BroadcastReceiver pptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A JSONException from any reply is caught below. Changes made before the failing
                // field stay.
                JSONObject json = new JSONObject(intent.getStringExtra("responseSubCmd"));
                if ("PPT_QUERYTHUMB_RESPONSE".equals(intent.getAction())) {
                    showThumbs(json);
                } else if ("PPT_COURSEWARE_RESPONSE".equals(intent.getAction())) {
                    JSONArray list = json.getJSONArray("coursewareList");
                    // The list is replaced whole, so each reply is taken as the full courseware
                    // list.
                    courseWares.clear();
                    for (int i = 0; i < list.length(); i++) {
                        CoursewareInfo info = new CoursewareInfo();
                        info.setName(list.getJSONObject(i).getString("name"));
                        courseWares.add(info);
                    }
                    courseWareAdapter.notifyDataSetChanged();
                } else {
                    showPage(json.getInt("pageIndex"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void setupContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ppt_helper);
    }

    @Override
    protected void initView() {
        pager = findViewById(R.id.ppt_pager);
        RecyclerView thumbList = findViewById(R.id.ppt_thumb_list);
        RecyclerView courseWareList = findViewById(R.id.ppt_courseware_list);

        // The pager starts with no pages; showThumbs fills it when the first thumbnail reply
        // arrives.
        pageAdapter = new SimpleFragmentAdapter(getSupportFragmentManager(), new ArrayList<Fragment>());
        pager.setAdapter(pageAdapter);
        bottomAdapter = new BottomPPTAdapter(mContext, thumbs, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A strip position is also a page index, so the pager's listener then sends
                // switchPage for it.
                pager.setCurrentItem(position);
            }
        });
        thumbList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        thumbList.setAdapter(bottomAdapter);
        courseWareAdapter = new CourseWareAdapter(mContext, courseWares, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Asks for the chosen ppt's thumbnails. The reply, not this tap, sets fileId.
                courseWareAdapter.setSelectedPosition(position);
                socketService.sendData(new QueryThumbBean(courseWares.get(position).getName()));
            }
        });
        courseWareList.setLayoutManager(new LinearLayoutManager(mContext));
        courseWareList.setAdapter(courseWareAdapter);
    }

    @Override
    protected void initData() {
        super.initData();
        // Opened after an upload: the thumbnails asked for are those of the file at the path.
        if (getIntent().getBooleanExtra("need_self_load_ppt_thumbnail", false)) {
            // Otherwise fileId stays null until a thumbnail reply sets it.
            fileId = new File(getIntent().getStringExtra("need_self_load_ppt_thumbnail_path")).getName();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PPT_QUERYTHUMB_RESPONSE");
        intentFilter.addAction("PPT_COURSEWARE_RESPONSE");
        intentFilter.addAction("PPT_PAGE_TURN_RESPONSE");
        intentFilter.addAction("PPT_STATUS_RESPONSE");
        // Registered on the application context, and onDestroy unregisters from that same context.
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getContext(), pptReceiver, intentFilter);
    }

    @Override
    protected void initListener() {
        setOnClickListeners(this, findViewById(R.id.ppt_last), findViewById(R.id.ppt_next), findViewById(R.id.ppt_choose));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                bottomAdapter.setSelectedPosition(position);
                // A page the receiver reported is not sent back to it.
                if (position != currentPage) {
                    currentPage = position;
                    // For example, swiping from page 2 to page 3 sends switchPage with 3. A reply
                    // showing page 3 then finds currentPage equal to it and sends nothing.
                    socketService.sendData(new PPTSendBean("switchPage", fileId, position));
                }
            }
        });
    }

    @Override
    protected void onServiceBound() {
        // Without a name the receiver answers for the ppt it shows.
        socketService.sendData(new QueryThumbBean(fileId));
        // Asked for on each bind; the reply replaces courseWares.
        socketService.sendData(new CourseWareBean());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ppt_last:
                // Nothing moves locally here; the pager follows only when the receiver's page
                // reply arrives.
                socketService.sendData(new PPTSendBean("playLast", fileId));
                break;
            case R.id.ppt_next:
                socketService.sendData(new PPTSendBean("playNext", fileId));
                break;
            case R.id.ppt_choose:
                openActivity(PptChoiceActivity.class);
                break;
        }
    }

    private void showThumbs(JSONObject json) throws JSONException {
        // Later commands go to the ppt this reply names, whichever ppt was asked for.
        fileId = json.getString("message");
        JSONArray list = json.getJSONArray("thumbList");
        thumbs.clear();
        List<Fragment> pages = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            thumbs.add(list.getString(i));
            pages.add(ImagePreviewFragment.newInstance(list.getString(i)));
            // 缩略图保存到 ppt/<fileId>/<index>.jpg
            Intent save = new Intent(mContext, UploadService.class);
            // Each thumbnail starts its own UploadService call with the decoded bytes. The page
            // fragment gets the same string still in Base64.
            save.putExtra("remoteResponse", Base64.decode(list.getString(i), Base64.DEFAULT));
            save.putExtra("fileId", fileId);
            save.putExtra("index", String.valueOf(i));
            startService(save);
        }
        pageAdapter.setFragments(pages);
        pageAdapter.notifyDataSetChanged();
        // The page is set only after the adapter has its new fragments, so the index can be
        // reached.
        showPage(json.getInt("pageIndex"));
    }

    private void showPage(int index) {
        // Set before setCurrentItem, so the onPageSelected that follows sees the same page and
        // sends nothing.
        currentPage = index;
        pager.setCurrentItem(index);
        bottomAdapter.setSelectedPosition(index);
    }

    @Override
    protected void onDestroy() {
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getContext(), pptReceiver);
        super.onDestroy();
    }
}
