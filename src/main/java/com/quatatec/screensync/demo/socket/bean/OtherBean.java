/*
 * Carries any cmdType and message as a JSON command, built once at construction. parse() appends
 * COMMAND_PACKET_BYTE to the stored text.
 */
package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherBean implements ISendable {
    protected String jsonString;

    public OtherBean(String type, String message, String extra, String extraInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", type);
            jsonObject.put("message", message);
            // The id is the construction time in milliseconds, as text.
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            // The mic key is always present, with an empty string as its value, whatever the
            // arguments.
            jsonObject.put("mic", "");
            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public OtherBean(int string) {

    }

    @Override
    public byte[] parse() {
        byte[] body = jsonString.getBytes(Charset.defaultCharset());
        return ByteUtil.addBytes(body, SocketConstants.COMMAND_PACKET_BYTE);
    }
}
