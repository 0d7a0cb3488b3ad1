/*
 * Builds one of two device-session commands, chosen by the constructor. deviceRegister carries the
 * connect code and a deviceInfo object that describes this phone. deviceDisconnect has no payload.
 * parse() frames the stored JSON the same way for both commands.
 */
package com.quatatec.screensync.demo.socket.bean;

import android.os.Build;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBean implements ISendable {
    protected String jsonString;
    public DeviceBean(byte[] address, int bytes) {

    }
    public DeviceBean(String connectcode, String uuid) {//deviceRegister
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "deviceRegister");
            jsonObject.put("connectCode", connectcode);
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");
            JSONObject obj = new JSONObject();
            obj.put("uuid", uuid);
            // Build.MODEL is the model name that Android reports for this phone, and it is sent as
            // the device name. The version field is always the fixed text "1.0".
            obj.put("name", Build.MODEL);//设备名称
            obj.put("deviceType", "android");
            obj.put("version", "1.0");
            jsonObject.put("deviceInfo", obj);
            jsonString = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] parse() {
        // The body is the JSON in the default charset, followed by COMMAND_PACKET_BYTE.
        byte[] body = jsonString.getBytes(Charset.defaultCharset());
        return ByteUtil.addBytes(body, SocketConstants.COMMAND_PACKET_BYTE);
    }

    /**
     * Takes no arguments and produces deviceDisconnect, so any code that builds a bare DeviceBean
     * sends a disconnect.
     */
    public DeviceBean() {//deviceDisconnect
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "deviceDisconnect");
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
