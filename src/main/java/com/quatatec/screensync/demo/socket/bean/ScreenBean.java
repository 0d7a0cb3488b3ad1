/*
 * Builds screen-control JSON commands that carry the caller's cmdType, optionally with a message,
 * plus a timestamp id and a fixed sourceName. The constructor sets the JSON text once, and parse()
 * frames it with COMMAND_PACKET_BYTE.
 */
package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen commands with a caller-chosen cmdType. jsonString starts as "", so a failed build makes
 * parse() send only COMMAND_PACKET_BYTE.
 */
public class ScreenBean implements ISendable {
    private String jsonString = "";

    /**
     * Produces only cmdType, id and sourceName, with no message key.
     */
    public ScreenBean(String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", type);

            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public ScreenBean(String type, String num) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", type);
            // num is sent as the message string, so "2" gives "message":"2" as text, not as a
            // number.
            jsonObject.put("message", num);

            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] parse() {
        // Non-ASCII text is encoded with the platform default charset.
        byte[] body = jsonString.getBytes(Charset.defaultCharset());
        return ByteUtil.addBytes(body, SocketConstants.COMMAND_PACKET_BYTE);
    }
}
