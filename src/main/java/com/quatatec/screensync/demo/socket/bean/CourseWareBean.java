/*
 * Builds the coursewareQuery request, which carries only a cmdType, a timestamp id and a fixed
 * sourceName. The JSON is fixed when the bean is constructed, and parse() frames it for sending.
 */
package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseWareBean implements ISendable {
    protected String jsonString;

    public CourseWareBean() {//云课件的库列表查询
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "coursewareQuery");
            // The id is the current time in milliseconds as a string, so two requests built in the
            // same millisecond share an id.
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] parse() {
        // The JSON is encoded in the platform default charset, and COMMAND_PACKET_BYTE is added after it.
        byte[] body = jsonString.getBytes(Charset.defaultCharset());
        return ByteUtil.addBytes(body, SocketConstants.COMMAND_PACKET_BYTE);
    }
}
