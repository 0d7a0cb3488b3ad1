/*
 * Builds presentation control commands as JSON. Most constructors take the cmdType and message
 * from the caller. The one with an int index always sends switchPage with a pageIndex. The
 * overloads with a trailing double, boolean or String build the same object as the two-argument
 * form: cmdType, message, id and sourceName.
 */
package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class PPTSendBean implements ISendable {
    /**
     * Starts as "", so a failed build or the empty constructor makes parse() send only COMMAND_PACKET_BYTE.
     */
    private String jsonString = "";

    public PPTSendBean(String type, String message, double l) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", type);
            jsonObject.put("message", message);
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //页面跳转
    public PPTSendBean(String cmdType, String fileId, int index) {
        // The command is always switchPage. fileId goes out as message and index as pageIndex, so
        // fileId "f1" with index 3 gives "message":"f1" and "pageIndex":3 among the fields.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "switchPage");
            jsonObject.put("message", fileId);
            jsonObject.put("pageIndex", index);
            // The id is the current time in milliseconds as text, so beans built in the same
            // millisecond share one id.
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //囊括多个指令
    public PPTSendBean(String type, String message, boolean b) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", type);
            jsonObject.put("message", message);
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PPTSendBean() {
    }

    /**
     * The base form holds cmdType and message from the caller, plus the timestamp id and the fixed
     * sourceName. The other free-form overloads build exactly this object.
     */
    public PPTSendBean(String type, String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", type);
            jsonObject.put("message", message);
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //囊括多个指令
    public PPTSendBean(String type, String message, String num) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", type);
            jsonObject.put("message", message);
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public byte[] parse() {
        // The text is encoded with the platform default charset, so the bytes of non-ASCII message
        // text depend on that setting.
        byte[] body = jsonString.getBytes(Charset.defaultCharset());
        return ByteUtil.addBytes(body, SocketConstants.COMMAND_PACKET_BYTE);
    }
}
