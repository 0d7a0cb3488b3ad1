/*
 * Builds remote-control commands as JSON. There are three forms: a bare command with a
 * caller-chosen cmdType, textInput carrying typed text, and mouseData carrying a button side, key,
 * position and wheel. Each constructor fills jsonString once. parse() encodes it in the default
 * charset and appends COMMAND_PACKET_BYTE, keeping no state between sends.
 */
package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteBean implements ISendable {
    protected String jsonString;

    /**
     * Sends a command of the given cmdType, with no payload.
     */
    public RemoteBean(String cmdType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", cmdType);
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The command is always textInput, with the text as its message, so "hi" gives message "hi".
     */
    public RemoteBean(String text, String x, String y) {//textInput
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "textInput");
            jsonObject.put("message", text);
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * button 1 sends type "left", and any other value sends "right". key goes out under
     * "key".
     */
    public RemoteBean(int button, String key, int x, int y) {//mouseData
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "mouseData");
            if (button == 1) {
                jsonObject.put("type", "left");
            } else {
                jsonObject.put("type", "right");
            }
            jsonObject.put("key", key);
            // x and y are sent as JSON numbers, while wheel is the string "0". For example, button
            // 2 with x 100 and y 50 gives type right, x 100 and y 50.
            jsonObject.put("x", x);
            jsonObject.put("y", y);
            jsonObject.put("wheel", "0");

            // The timestamp id is taken after the mouse fields are set, and is the time in
            // milliseconds as text.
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
