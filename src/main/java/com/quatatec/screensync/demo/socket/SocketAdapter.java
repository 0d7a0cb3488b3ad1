/*
 * Turns socket events into local broadcasts through CommonUtils. A successful connection sends
 * "SocketConnectionSuccess". A failed connection, a disconnection with a null exception, or one of
 * three matched ReadException messages sends "SocketDisconnection", either at once or after 500
 * ms. Each received body that ends in a 0 byte is trimmed, parsed as JSON and broadcast under an
 * action chosen by its cmdType, with the text and its hex in the bundle. responseNames is a static
 * map from command codes to their names and is not read by this class's methods.
 */
package com.quatatec.screensync.demo.socket;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.socket.oksocket.ConnectionInfo;
import com.quatatec.screensync.demo.socket.oksocket.OriginalData;
import com.quatatec.screensync.demo.socket.oksocket.ReadException;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.IConnectionManager;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.SocketActionAdapter;
import com.quatatec.screensync.demo.utils.ByteUtil;
import com.quatatec.screensync.demo.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：socket事件监听适配器
 **/

public class SocketAdapter extends SocketActionAdapter {
    private final String TAG = "SocketAdapter";
    private IConnectionManager connectionManager;
    private Context context;

    /**
     * Wrapping keys in ByteArrayWrapper makes lookups compare array contents rather than identity.
     * put replaces on equal keys, and WHITE_BOARD_RESPONSE and WHITE_PAGE_TURN_RESPONSE are both
     * {0x70, 0x01}, so the 20 puts leave 19 entries and that code maps to
     * "WHITE_PAGE_TURN_RESPONSE".
     */
    public static HashMap<ByteArrayWrapper, String> responseNames = new HashMap<ByteArrayWrapper, String>() {{
        put(new ByteArrayWrapper(SocketConstants.DEVICE_REGISTERED_RESPONSE),   "DEVICE_REGISTERED_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.DEVICE_SEARCH_RESPONSE),       "DEVICE_SEARCH_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.PROTOCOL_VERSION_RESPONSE),    "PROTOCOL_VERSION_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.SHARE_SCREEN_RESPONSE),        "SHARE_SCREEN_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.REMOTE_CONTROL_RESPONSE),      "REMOTE_CONTROL_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.FILE_TRANSFER_RESPONSE),       "FILE_TRANSFER_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.FILE_SWITCH_RESPONSE),         "FILE_SWITCH_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.SEND_FILE_RESPONSE),           "SEND_FILE_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.PPT_PLAY_RESPONSE),            "PPT_PLAY_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.PPT_PAGE_TURN_RESPONSE),       "PPT_PAGE_TURN_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.PPT_STEP_RESPONSE),            "PPT_STEP_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.PPT_STATUS_RESPONSE),          "PPT_STATUS_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.PPT_STATUS_CHANGE_RESPONSE),   "PPT_STATUS_CHANGE_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.PPT_THUMBNAILS_RESPONSE),      "PPT_THUMBNAILS_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.DELETE_HANDWRITING_RESPONSE),  "DELETE_HANDWRITING_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.MOBILE_BOOTH_RESPONSE),        "MOBILE_BOOTH_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.WHITE_BOARD_RESPONSE),         "WHITE_BOARD_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.WHITE_PAGE_TURN_RESPONSE),     "WHITE_PAGE_TURN_RESPONSE");
        put(new ByteArrayWrapper(SocketConstants.RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS),  "RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS");
        put(new ByteArrayWrapper(SocketConstants.SHARE_SCREEN_DIRECTION_RESPONSE),  "SHARE_SCREEN_DIRECTION_RESPONSE");
    }};
    public SocketAdapter(IConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        // Takes the application context from MyApp, so every broadcast below uses it whatever
        // created the adapter.
        context = MyApp.getContext();
    }




    @Override
    public void onConnectionFailed(ConnectionInfo info, String action, Exception e) {
        super.onConnectionFailed(info, action, e);
        Log.e(TAG, "socket连接失败");
        // Uses the same action as a disconnection, so receivers handle a failed connect and a
        // dropped socket alike.
        CommonUtils.sendLocalBroadcast(context,
                "SocketDisconnection", null);
    }
    @Override
    public void onConnectionSucceed(ConnectionInfo info, String action) {
        super.onConnectionSucceed(info, action);
        CommonUtils.sendLocalBroadcast(context,
                "SocketConnectionSuccess", null);
    }

    @Override
    public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
        // A null exception is treated as a normal close and broadcast at once; a non-null one is
        // matched on its type and message prefix, and only three ReadException cases lead to a
        // broadcast.
        if (e != null) {
            if (e instanceof ReadException && (e.getMessage().startsWith("java.net.SocketException"))) {
                CommonUtils.sendLocalBroadcast(context, "SocketDisconnection", null);
                Log.e(TAG, " Send SOCKET_DISCONNECTION BroadCast");
            } else if ((e instanceof ReadException) && ((e.getMessage().equals("onDestory")) || (e.getMessage().startsWith("com.xuhao.didi.core.exceptions.ReadException: read head is wrong, this socket input stream is end of file read -1 ,that mean this socket is disconnected by server") ))) {
                Log.e(TAG, " Do nothing");
                CommonUtils.sendLocalBroadcast(context,
                        "SocketDisconnection", null);
            } else if ((e instanceof ReadException) && (e.getMessage().startsWith("java.lang.IndexOutOfBoundsException"))) {
                Log.e(TAG, " Do nothing2");
                final Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.e(TAG, " Do nothing3");
                        CommonUtils.sendLocalBroadcast(context,
                                "SocketDisconnection", null);
                        timer.cancel();
                    }
                };
                // For this case the disconnection broadcast is delayed by 500 ms through a
                // one-shot timer, whose thread ends after it.
                timer.schedule(timerTask, 500L);

            }
            // Any other exception, including every one that is not a ReadException, reaches only
            // this log and sends no broadcast.
            Log.e(TAG, "异常断开: " + e.getMessage());

        } else {
            CommonUtils.sendLocalBroadcast(context,
                    "SocketDisconnection", null);
            Log.e(TAG, "正常断开");
        }
        // The superclass hook runs after the broadcast or timer is set up, not first as in the
        // other callbacks.
        super.onSocketDisconnection(info, action, e);
    }

    /**
     * Fields rather than locals, so they keep the last message's values between calls: body is
     * replaced on every message, bodyHex only on those ending in a 0 byte.
     */
    byte[] body;
    String bodyHex;

    @Override
    public void onOriginalDataReceived(ConnectionInfo info, String action, OriginalData data) {
        super.onOriginalDataReceived(info, action, data);

        // 去除json字符串后的0x0,不去掉的话， 显示不出message字段
        body = Arrays.copyOfRange(data.getBodyBytes(), 0, data.getBodyBytes().length);
        // Only bodies ending in a 0 byte are handled; any other body, or an empty one, is
        // dropped. Example: 7B 7D 00 becomes the 2 bytes 7B 7D, which is the text "{}".
        if (body.length > 0 && body[body.length - 1] == 0 ) {
            body = Arrays.copyOfRange(body, 0, body.length - 1);
            bodyHex = ByteUtil.byte2hex(body);
            Bundle bundle = new Bundle();
            // Every broadcast below carries this bundle: the trimmed text under "responseSubCmd"
            // and its hex under "bodyByteteshu".
            bundle.putString("responseSubCmd", ByteUtil.byte2String(body));
            bundle.putString("bodyByteteshu", bodyHex);
            try {
                // Text that is not a JSON object, or that lacks "cmdType", throws JSONException,
                // which is caught below, so such a message sends nothing.
                JSONObject jsonObject = new JSONObject(ByteUtil.byte2String(body));
                String cmdType = jsonObject.getString("cmdType");
                // Exact, case-sensitive string matches; a cmdType not listed here sends no
                // broadcast.
                if (cmdType.equals("coursewareQueryResponse")) {
                    CommonUtils.sendLocalBroadcast(context,
                            "PPT_COURSEWARE_RESPONSE", bundle);
                } else if (cmdType.equals("queryThumbResponse")) {
                    CommonUtils.sendLocalBroadcast(context,
                            "PPT_QUERYTHUMB_RESPONSE", bundle);
                } else if (cmdType.equals("remoteControlResponse")) {
                    CommonUtils.sendLocalBroadcast(context,
                            "REMOTE_CONTROL_RESPONSE", bundle);
                } else if (cmdType.equals("switchPageResponse")) {
                    CommonUtils.sendLocalBroadcast(context,
                            "PPT_PAGE_TURN_RESPONSE", bundle);
                } else if (cmdType.equals("playNextResponse")) {
                    // playNextResponse and playLastResonse, spelt as here, both go to
                    // "PPT_STATUS_RESPONSE", so receivers cannot tell them apart by the action.
                    CommonUtils.sendLocalBroadcast(context,
                            "PPT_STATUS_RESPONSE", bundle);

                } else if (cmdType.equals("playLastResonse")) {
                    CommonUtils.sendLocalBroadcast(context,
                            "PPT_STATUS_RESPONSE", bundle);
                } else if (cmdType.equals("mediaPlayProgress")) {
                    // Progress pushes are routed by cmdType too; the byte code of the same name in
                    // responseNames is not consulted.
                    CommonUtils.sendLocalBroadcast(context,
                            "RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS", bundle);
                } else if (cmdType.equals("startTransFileResponse")) {
                    CommonUtils.sendLocalBroadcast(context,
                            "FILE_STARTTRANS_RESPONSE", bundle);
                }else if(cmdType.equals("screenProjectionResponse")){
                    CommonUtils.sendLocalBroadcast(context,
                            "SHARE_SCREEN_RESPONSE", bundle);
                } else if (cmdType.equals("mobileBoothResponse")) {
                    // Its receiver reads the reply's message as bytes, a brace list such as {ok}.
                    bundle.putByteArray("responseSubCmd", jsonObject.getString("message").getBytes());
                    // putByteArray under "responseSubCmd" replaces the string stored there, so
                    // this broadcast alone carries bytes in that key; a missing "message" throws
                    // JSONException and nothing is sent.
                    CommonUtils.sendLocalBroadcast(context,
                            "MOBILE_BOOTH_RESPONSE", bundle);
                }
            } catch (JSONException e) {
                // Parse failures are only printed, and the message is dropped.
                e.printStackTrace();
            }
        }
    }
}
