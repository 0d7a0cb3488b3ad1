package com.quatatec.screensync.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.data.DbManager;
import com.quatatec.screensync.demo.data.FileRecord;
import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.bean.DefaultSendBean;
import com.quatatec.screensync.demo.utils.ByteUtil;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.IpV4Util;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseLayerTest {

    /** A binary frame as DefaultSendBean builds it and UdpQuickScreenThread reads it back. */
    @Test
    public void frameCarriesItsLengthAndChecksum() {
        byte[] body = new byte[300];
        Arrays.fill(body, (byte) 0xFF);
        byte[] frame = new DefaultSendBean(SocketConstants.SHARE_SCREEN_BUTTONS, body).parse();

        assertArrayEquals(SocketConstants.DEVICE_REGISTER_COMMAND, Arrays.copyOfRange(frame, 0, 4));
        // 4 + 2 + 2 + 300 + 1 = 309 needs both length bytes, high byte first
        assertEquals(309, frame.length);
        assertEquals(309, ByteUtil.bytesToInt(frame, 4));
        assertArrayEquals(new byte[]{0x01, 0x35}, Arrays.copyOfRange(frame, 4, 6));
        assertArrayEquals(SocketConstants.SHARE_SCREEN_BUTTONS, Arrays.copyOfRange(frame, 6, 8));
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        assertEquals((byte) sum, frame[frame.length - 1]);
    }

    /** The upload reply is decoded from upper-case hex by OperationalActivity.hexToString. */
    @Test
    public void hexIsUpperCaseWithoutSeparators() {
        assertEquals("007B4FAFFF", ByteUtil.byte2hex(new byte[]{0x00, 0x7B, 0x4F, (byte) 0xAF, (byte) 0xFF}));
        assertEquals("", ByteUtil.byte2hex(new byte[0]));
    }

    @Test
    public void bracedFieldsAreExtractedInOrder() {
        assertEquals(Arrays.asList("ok", "Off"), CommonUtils.extractMessage("{ok}{Off}"));
        assertEquals(Arrays.asList("", "rtsp://1.2.3.4:8554/screen"), CommonUtils.extractMessage("{}{rtsp://1.2.3.4:8554/screen}"));
        assertTrue(CommonUtils.extractMessage("no braces").isEmpty());
    }

    @Test
    public void sameSegmentMeansSameFirstThreeOctets() {
        assertTrue(IpV4Util.checkSameSegmentByDefault("192.168.1.20", "192.168.1.254"));
        assertFalse(IpV4Util.checkSameSegmentByDefault("192.168.1.20", "192.168.2.20"));
        assertFalse(IpV4Util.checkSameSegmentByDefault("10.0.0.1", "11.0.0.1"));
        assertFalse(IpV4Util.checkSameSegmentByDefault("192.168.1", "192.168.1.2"));
        assertFalse(IpV4Util.checkSameSegmentByDefault("192.168.1.300", "192.168.1.2"));
    }

    /** OperationalActivity inserts and closes on every exit; FileUploadRecordActivity lists later. */
    @Test
    public void fileRecordsSurviveCloseAndReopen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        DbManager db = MyApp.getInstance().getDbManager();
        db.insert(record("/sdcard/a.ppt", "aa11", 1L));
        db.close();
        db.close();
        db.insert(record("/sdcard/b.mp4", "bb22", 2L));
        db.close();

        List<FileRecord> records = MyApp.getInstance().getRecordDao().getAllRecords();
        assertEquals(2, records.size());
        assertEquals("/sdcard/a.ppt", records.get(0).getPath());
        assertEquals("aa11", records.get(0).getId());
        assertEquals(2L, records.get(1).getTime());
        records.remove(0);
        assertEquals("bb22", records.get(0).getId());
    }

    /** Receivers read the bundle's keys as the intent's extras; a second unregister is harmless. */
    @Test
    public void localBroadcastCarriesBundleAsExtras() {
        final List<String> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction() + ":" + intent.getStringExtra("responseSubCmd"));
            }
        };
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getContext(), receiver, new IntentFilter("UP_LOAD"));
        Bundle bundle = new Bundle();
        bundle.putString("responseSubCmd", "{ok}");
        CommonUtils.sendLocalBroadcast(MyApp.getContext(), "UP_LOAD", bundle);
        CommonUtils.sendLocalBroadcast(MyApp.getContext(), "UP_LOAD", null);
        shadowOf(Looper.getMainLooper()).idle();
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getContext(), receiver);
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getContext(), receiver);
        CommonUtils.sendLocalBroadcast(MyApp.getContext(), "UP_LOAD", bundle);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("UP_LOAD:{ok}", "UP_LOAD:null"), got);
    }

    @Test
    public void settingsAndUrlHelpers() {
        assertEquals("", SharedPreUtils.getInstance().getString("PlayerColor"));
        SharedPreUtils.getInstance().putString("PlayerColor", "ff0000");
        assertEquals("ff0000", SharedPreUtils.getInstance().getString("PlayerColor"));
        assertEquals("rtsp://192.168.1.5:8555/test.vts",
                CommonUtils.replaceString("rtsp://127.0.0.1:8555/test.vts", "192.168.1.5"));
    }

    /** startForeground needs a notification whose channel exists (API 26+). */
    @Test
    public void notificationsHaveTheirChannels() {
        Context context = MyApp.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification cast = new Notifications(context).buildNotification(0L);
        Notification running = new NotificationRunning(context).getNotification();
        assertNotNull(manager.getNotificationChannel(cast.getChannelId()));
        assertNotNull(manager.getNotificationChannel(running.getChannelId()));
    }

    private static FileRecord record(String path, String md5, long time) {
        FileRecord record = new FileRecord();
        record.setPath(path);
        record.setMd5(md5);
        record.setTime(time);
        return record;
    }
}
