/*
 * Builds the queryThumb request: the caller's message plus a timestamp id and a fixed sourceName.
 * It is stored as JSON text when the bean is constructed, and parse() frames it with
 * COMMAND_PACKET_BYTE.
 */
package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryThumbBean implements ISendable {
    protected String jsonString;
    public QueryThumbBean(String message) {// 请求缩略图指令
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "queryThumb");
            // message is sent as given, and this class adds no checks or formatting.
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
        byte[] body = jsonString.getBytes(Charset.defaultCharset());
        return ByteUtil.addBytes(body, SocketConstants.COMMAND_PACKET_BYTE);
    }
}
