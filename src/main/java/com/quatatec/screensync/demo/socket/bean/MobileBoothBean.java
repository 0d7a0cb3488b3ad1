/*
 * Wraps a caller-chosen cmdType and a screen-size string into one JSON command, along with a
 * timestamp id and a fixed sourceName. The constructor builds the JSON once, and parse() appends
 * COMMAND_PACKET_BYTE to it.
 */
package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileBoothBean implements ISendable {
    /**
     * Starts as "", so a failed JSON build makes parse() send only COMMAND_PACKET_BYTE.
     */
    private String jsonString = "";

    public MobileBoothBean(String cmdType, String screenSize) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", cmdType);
            // screenSize is sent as the message text exactly as the caller passes it, with no
            // format check.
            jsonObject.put("message", screenSize);
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");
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
