/*
 * Builds JSON for annotation strokes. comments sends one stroke with its id, color, fixed
 * thickness and point list. deleteStroke sends a list of stroke ids. Each bean holds one command,
 * built at construction. parse() frames that command with COMMAND_PACKET_BYTE.
 */
package com.quatatec.screensync.demo.socket.bean;

import android.util.Log;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandWritingBean implements ISendable {
    protected String jsonString;

    /**
     * strokeId becomes the stroke id, and color goes out after a "#", so "FF0000"
     * gives "#FF0000". thickness is always 2.0, and strokewidth and istranscend are not sent.
     */
    public HandWritingBean(String strokeId, int strokewidth, String color, JSONArray points, boolean istranscend) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "comments");
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");
            JSONObject para = new JSONObject();
            para.put("id", strokeId);
            // A null color gives "#null", because Java string concatenation turns null into that
            // text.
            para.put("color", "#" + color);
            para.put("thickness", 2.0);
            para.put("points", points);
            // Both logs run at error level on every stroke, and they print the full point list and
            // the full JSON. Long strokes therefore produce large log lines.
            Log.e("taotoa", "HandWritingBean: " + points);
            jsonObject.put("para", para);

            jsonString = jsonObject.toString();
            Log.e("taotoa", "HandWritingBean:str   " + jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public HandWritingBean(String content) {
    }

    public HandWritingBean(JSONArray ids) {//deleteStroke
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "deleteStroke");
            // The caller's ids go under "ids", which is a separate key from the packet's own
            // timestamp "id".
            jsonObject.put("ids", ids);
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
