/*
 * Builds a JSON command that starts a live stream from a local media file. The constructor builds
 * the whole JSON once and keeps it as text. parse() only encodes that text and adds the packet end
 * byte, so sending the same bean twice repeats the same id.
 */
package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;
import com.quatatec.screensync.demo.utils.FileUtils;

import java.io.File;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a "fileLiveStream" command as JSON. parse() sends the JSON text followed by
 * SocketConstants.COMMAND_PACKET_BYTE.
 */
public class AVFilePushBean implements ISendable {
    protected String jsonString;

    public AVFilePushBean(String path, String videoPosition, String angle, int avType) {
        File file = new File(videoPosition);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "fileLiveStream");
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");
            JSONObject videoInfo = new JSONObject();
            // The stream id comes from FileUtils.getAVPushFileMD5, called with the local path and
            // avType. The url field carries the caller's path instead, so the two path arguments
            // play different roles.
            videoInfo.put("id", FileUtils.getAVPushFileMD5(videoPosition, avType));
            videoInfo.put("name", file.getName());
            videoInfo.put("url", path);
            videoInfo.put("volume", 10);
            videoInfo.put("angle", angle);
            jsonObject.put("streamInfo", videoInfo);
            jsonString = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] parse() {
        byte[] body = jsonString.getBytes(Charset.defaultCharset());
        return ByteUtil.addBytes(body, SocketConstants.COMMAND_PACKET_BYTE);
    }
}
