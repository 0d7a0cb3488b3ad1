/*
 * Listener for socket lifecycle and traffic events: connection success, failure and disconnection,
 * sent pulses and sendables, send or write failures, and received raw data, plus free-form
 * messages and errors. Every callback except onMessage and onError receives the ConnectionInfo of
 * the connection it concerns.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

import com.quatatec.screensync.demo.socket.oksocket.ConnectionInfo;
import com.quatatec.screensync.demo.socket.oksocket.OriginalData;

/**
 * Socket状态监听
 */

public interface ISocketActionListener {

    /**
     * 连接成功
     */
    void onConnectionSucceed(ConnectionInfo info, String action);

    /**
     * 连接失败
     */
    void onConnectionFailed(ConnectionInfo info, String action, Exception e);

    /**
     * 连接断开; 主动断开时e为null
     */
    void onSocketDisconnection(ConnectionInfo info, String action, Exception e);

    /**
     * 发送数据动作执行成功
     *
     * @param pulseSendable 发出的数据
     */
    void onPulseSent(ConnectionInfo info, IPulseSendable pulseSendable);

    void onSendFailed(ConnectionInfo info, String command, Exception e);

    /**
     * 读取到原始数据
     */
    void onOriginalDataReceived(ConnectionInfo info, String command, OriginalData originalData);

    void onSendableSent(ConnectionInfo info, String command, ISendable sendable);

    void onMessage(String message);

    void onError(String error, Exception e);

    /**
     * Kept distinct from onSendFailed, although both carry the command and the causing Exception.
     */
    void onWriteFailed(ConnectionInfo info, String command, Exception e);

}
