/*
 * Android service that owns one socket connection. onStartCommand reads the IP and port extras,
 * builds a manager with no reconnection and pulse settings, registers a SocketAdapter to turn
 * events into broadcasts, and connects. Bound clients reach the service through SocketBinder to
 * send data or disconnect, and onDestroy disconnects. sendData and disconnect do nothing until a
 * start command with a usable IP and port has built the manager.
 */
package com.quatatec.screensync.demo.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.quatatec.screensync.demo.socket.oksocket.ConnectionInfo;
import com.quatatec.screensync.demo.socket.oksocket.NoneReconnect;
import com.quatatec.screensync.demo.socket.oksocket.OkSocket;
import com.quatatec.screensync.demo.socket.oksocket.OkSocketOptions;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.IConnectionManager;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.SocketActionAdapter;
import com.quatatec.screensync.demo.utils.SharedPreUtils;
import com.quatatec.screensync.demo.utils.ToastUtil;

/**
 * Description：通过service来实现socket连接，以及socket通信
 **/

public class SocketService extends Service implements SocketAidlInterface {

    /**
     * Replaced on each start command that carries an IP and port, and null until the first one.
     */
    private IConnectionManager connectionManager;
    private ConnectionInfo connectionInfo;
    private SocketActionAdapter socketAdapter;
    private static final String TAG = "SocketService";

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        // Each bind gets a fresh binder, but every binder returns this same service instance.
        return new SocketBinder();
    }

    /**
     * The IP and port are saved before validation, so empty values are stored too, and the port is
     * stored under "PinCode". Starting no connection, it returns START_STICKY_COMPATIBILITY. A non-numeric port
     * makes Integer.valueOf throw NumberFormatException. A restart with no intent connects nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }
        String ip = intent.getStringExtra("intentIp");
        String port = intent.getStringExtra("intentPort");
        SharedPreUtils.getInstance().putString("intentIp",ip);
        SharedPreUtils.getInstance().putString("PinCode",port);
        if (port == null || port.length() == 0 || ip == null || ip.length() == 0) {
            ToastUtil.showToast("IP Or Port Is Empty");
            return START_STICKY_COMPATIBILITY;
        } else {
            int portInt = Integer.valueOf(port);
            connectionInfo = new ConnectionInfo(ip, portInt);
            initSocket();
            // The adapter is registered before connect() so it is already listening when the
            // attempt starts and its success or failure callback fires.
            socketAdapter = new SocketAdapter(connectionManager);
            connectionManager.register(socketAdapter);
            connectionManager.connect();
        }
        // Only the connecting path returns the superclass result; the early exits return
        // START_STICKY_COMPATIBILITY.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        disconnect();
        super.onDestroy();
    }

    // 接口实现
    public class SocketBinder extends Binder {
        /**
         * Lets a bound client call sendData or getConnectionManager directly on the running
         * service.
         */
        public SocketService getService() {
            return SocketService.this;
        }
    }

    public void reconnect() {
    }

    /**
     * Returns early when onStartCommand never built a manager. socketAdapter is cleared after it
     * is passed to unregister(...).
     */
    public void disconnect() {
        if (connectionManager == null) {
            return;
        }
        connectionManager.disconnect();
        connectionManager.unregister(socketAdapter);
        if (socketAdapter != null) {
            socketAdapter = null;
        }
    }

    /**
     * Null until a start command has built a manager, so callers must check.
     */
    public IConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Data goes out only when isConnected() returns true. Otherwise it is neither sent nor kept.
     */
    public void sendData(ISendable data) {
        // Without a manager the data is dropped silently, as it is when not connected.
        if (connectionManager == null) {
            return;
        }
        if (!connectionManager.isConnected()) {
            reconnect();
        } else {
            connectionManager.send(data);
        }
    }

    private void initSocket() {
        //获得IConnectionManager实例,需要自定义连接信息ConnectionInfo
        OkSocketOptions.Builder builder = new OkSocketOptions.Builder();
        builder.setReconnectionManager(new NoneReconnect());
        builder.setPulseFeedLoseTimes(4);
        builder.setPulseFrequency(2000L);
        builder.setConnectTimeout(10000);
        // Reads connectionInfo, so it must run after onStartCommand sets that field; the options
        // built here apply to this manager.
        connectionManager = OkSocket.open(connectionInfo).option(builder.build());
    }

}
