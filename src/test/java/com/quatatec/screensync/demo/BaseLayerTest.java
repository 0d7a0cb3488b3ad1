/*
 * Checks the helpers below the screens under Robolectric, with MyApp as the application through
 * Host.Runner. The tests cover the binary frame DefaultSendBean.parse builds (a 4-byte header, a
 * 2-byte length, a 2-byte command, the body and a 1-byte checksum), upper-case hex, brace-field
 * extraction and the same-segment IPv4 check. A last test shows that DbManager records survive
 * repeated closes and can be read back through the record DAO.
 */
package com.quatatec.screensync.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.data.DbManager;
import com.quatatec.screensync.demo.data.FileRecord;
import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.bean.DefaultSendBean;
import com.quatatec.screensync.demo.utils.ByteUtil;
import com.quatatec.screensync.demo.utils.CommonUtils;
import com.quatatec.screensync.demo.utils.IpV4Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(Host.Runner.class)
public class BaseLayerTest {

    /** A binary frame as DefaultSendBean builds it and UdpQuickScreenThread reads it back. */
    @Test
    public void frameCarriesItsLengthAndChecksum() {
        // 300 bytes push the frame length above 255, so the high length byte is non-zero; each
        // body byte adds 255 to the checksum.
        byte[] body = new byte[300];
        Arrays.fill(body, (byte) 0xFF);
        byte[] frame = new DefaultSendBean(SocketConstants.SHARE_SCREEN_BUTTONS, body).parse();

        assertArrayEquals(SocketConstants.DEVICE_REGISTER_COMMAND, Arrays.copyOfRange(frame, 0, 4));
        // 4 + 2 + 2 + 300 + 1 = 309 needs both length bytes, high byte first
        assertEquals(309, frame.length);
        // 309 = 0x0135, so the high byte 0x01 comes first and the low byte 0x35 second: 256 + 53.
        assertEquals(309, ByteUtil.bytesToInt(frame, 4));
        assertArrayEquals(new byte[]{0x01, 0x35}, Arrays.copyOfRange(frame, 4, 6));
        assertArrayEquals(SocketConstants.SHARE_SCREEN_BUTTONS, Arrays.copyOfRange(frame, 6, 8));
        // The checksum is the unsigned sum of every byte before the last, cut to its low 8 bits by
        // the byte cast; 300 × 255 alone overflows a byte many times.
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
        // Empty input gives an empty string rather than null.
        assertEquals("", ByteUtil.byte2hex(new byte[0]));
    }

    @Test
    public void bracedFieldsAreExtractedInOrder() {
        assertEquals(Arrays.asList("ok", "Off"), CommonUtils.extractMessage("{ok}{Off}"));
        // An empty brace pair still yields an entry, so the URL stays in second place.
        assertEquals(Arrays.asList("", "rtsp://1.2.3.4:8554/screen"), CommonUtils.extractMessage("{}{rtsp://1.2.3.4:8554/screen}"));
        assertTrue(CommonUtils.extractMessage("no braces").isEmpty());
    }

    @Test
    public void sameSegmentMeansSameFirstThreeOctets() {
        assertTrue(IpV4Util.checkSameSegmentByDefault("192.168.1.20", "192.168.1.254"));
        assertFalse(IpV4Util.checkSameSegmentByDefault("192.168.1.20", "192.168.2.20"));
        // Addresses with three octets, or with an octet above 255, count as different segments
        // rather than being compared by prefix.
        assertFalse(IpV4Util.checkSameSegmentByDefault("192.168.1", "192.168.1.2"));
        assertFalse(IpV4Util.checkSameSegmentByDefault("192.168.1.300", "192.168.1.2"));
    }

    /** OperationalActivity inserts and closes on every exit; FileUploadRecordActivity lists later. */
    @Test
    public void fileRecordsSurviveCloseAndReopen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        DbManager db = MyApp.getInstance().getDbManager();
        db.insert(record("/sdcard/a.ppt", "aa11", 1L));
        // A second close in a row must not throw, and the insert after a close must reopen the
        // database; otherwise only one record would be read back.
        db.close();
        db.close();
        db.insert(record("/sdcard/b.mp4", "bb22", 2L));
        db.close();

        // Rows are read through the DAO, not DbManager, in insertion order, so the first record is
        // a.ppt.
        List<FileRecord> records = MyApp.getInstance().getRecordDao().getAllRecords();
        assertEquals(2, records.size());
        assertEquals("/sdcard/a.ppt", records.get(0).getPath());
        // getId returns the md5 the record was given.
        assertEquals("aa11", records.get(0).getId());
        assertEquals(2L, records.get(1).getTime());
    }

    private static FileRecord record(String path, String md5, long time) {
        FileRecord record = new FileRecord();
        record.setPath(path);
        record.setMd5(md5);
        record.setTime(time);
        return record;
    }
}
