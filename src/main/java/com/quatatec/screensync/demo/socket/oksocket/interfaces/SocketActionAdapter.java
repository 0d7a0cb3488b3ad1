/*
 * Abstract no-op implementation of ISocketActionListener in which every callback has an empty
 * body, so a subclass overrides only the events it needs. Because the class is abstract, it must
 * be subclassed even when nothing is overridden.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

import com.quatatec.screensync.demo.socket.oksocket.ConnectionInfo;
import com.quatatec.screensync.demo.socket.oksocket.OriginalData;

/**
 * Socket行为适配范例
 */

public abstract class SocketActionAdapter implements ISocketActionListener {

    @Override
    public void onPulseSent(ConnectionInfo info, IPulseSendable pulseSendable) {

    }

    @Override
    public void onSendFailed(ConnectionInfo info, String command, Exception e) {

    }

    @Override
    public void onSendableSent(ConnectionInfo info, String command, ISendable sendable) {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onOriginalDataReceived(ConnectionInfo info, String command, OriginalData originalData) {

    }

    @Override
    public void onError(String error, Exception e) {

    }

    @Override
    public void onWriteFailed(ConnectionInfo info, String command, Exception e) {

    }

    /**
     * Here the second parameter is named command, while the interface calls it action; Java passes
     * arguments by position, so the value is the same.
     */
    @Override
    public void onConnectionSucceed(ConnectionInfo info, String command) {

    }

    @Override
    public void onConnectionFailed(ConnectionInfo info, String action, Exception e) {

    }

    @Override
    public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {

    }
}
