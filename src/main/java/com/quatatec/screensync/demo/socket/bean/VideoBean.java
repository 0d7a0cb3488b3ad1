/*
 * Builds media playback control commands as JSON: set progress, pause, end and volume. The
 * constructor chosen fixes the cmdType, not an argument. Progress nests progress and length in a
 * progressInfo object, volume adds a numeric volume, and end carries no message. parse() encodes
 * the stored text and appends COMMAND_PACKET_BYTE.
 */
package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoBean implements ISendable {
    protected String jsonString;

    /**
     * progress is sent as a string and length as a number, so progress "30" with length 120 gives
     * progressInfo {"progress":"30","length":120}.
     */
    public VideoBean(String message, String progress, int length) {//设置播放进度
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "mediaPlaySetProgress");
            jsonObject.put("message", message);
            // The id is the current time in milliseconds as text, so two commands built in the
            // same millisecond share an id.
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            JSONObject object = new JSONObject();
            object.put("progress", progress);
            object.put("length", length);

            jsonObject.put("progressInfo", object);
            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public VideoBean(String cmdType, int progress, boolean b) {

    }

    /**
     * Sends mediaPlayPause, carrying message as the message field.
     */
    public VideoBean(String s, String message) {//暂停播放
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "mediaPlayPause");
            jsonObject.put("message", message);
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument form sends mediaPlayEnd, with no message or other payload.
     */
    public VideoBean() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "mediaPlayEnd");
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Volume command. message is sent as the message and volume as the volume number.
     */
    public VideoBean(String message, int volume) {//控制声音
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "mediaPlayVolume");
            jsonObject.put("message", message);
            // volume goes out as a JSON number at the top level, beside message, so 30 gives
            // "volume":30. This class applies no range check.
            jsonObject.put("volume", volume);
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public VideoBean(String content) {

    }

    @Override
    public byte[] parse() {
        // The body is the JSON in the default charset, followed by COMMAND_PACKET_BYTE.
        byte[] body = jsonString.getBytes(Charset.defaultCharset());
        return ByteUtil.addBytes(body, SocketConstants.COMMAND_PACKET_BYTE);
    }
}
