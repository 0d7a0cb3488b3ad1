/*
 * Produces the JSON commands of a file transfer. transFileToServer announces one file by its id,
 * name and length, startTransFile carries no payload, and openFile sends a list of files. Each
 * bean holds one command, built once when it is constructed. parse() encodes that command
 * unchanged, so sending a bean again reuses the same id.
 */
package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds file-transfer commands. Each constructor sets its own cmdType, and parse() appends
 * COMMAND_PACKET_BYTE to the JSON text.
 */
public class FileSendBean implements ISendable {
    protected String jsonString;

    /**
     * md5 becomes the file id. length is sent as text rather than as a number, so the receiver
     * sees, for example, "1024" in quotes.
     */
    public FileSendBean(String md5, String name, String length) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "transFileToServer");
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");
            JSONObject fileInfo = new JSONObject();
            fileInfo.put("id", md5);
            fileInfo.put("name", name);
            fileInfo.put("length", length);
            jsonObject.put("fileInfo", fileInfo);
            jsonString = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument form sends startTransFile and carries no file details.
     */
    public FileSendBean() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "startTransFile");
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            jsonString = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public FileSendBean(String type, String message) {

    }

    public FileSendBean(JSONArray array) {//openFile

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdType", "openFile");
            jsonObject.put("id", System.currentTimeMillis() + "");
            jsonObject.put("sourceName", "XNMobileAssist");

            // The caller's JSONArray is placed under fileListInfo without checks, so an empty
            // array sends an empty list.
            jsonObject.put("fileListInfo", array);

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
