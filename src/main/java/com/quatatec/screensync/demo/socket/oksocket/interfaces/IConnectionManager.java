/*
 * Bundles configuration, connect, disconnect, send and listener registration into one
 * connection-manager contract, and adds access to its PulseManager, its connected state and the
 * ConnectionInfo it targets.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

import com.quatatec.screensync.demo.socket.oksocket.ConnectionInfo;
import com.quatatec.screensync.demo.socket.oksocket.PulseManager;

/**
 * 连接管理
 */

public interface IConnectionManager extends IConfiguration, IConnectable, IDisConnectable, ISender<IConnectionManager>,
        IRegister<ISocketActionListener, IConnectionManager> {

    PulseManager getPulseManager();

    boolean isConnected();

    ConnectionInfo getInfo();

    /**
     * 配置 ConnectionInfo
     */
    void setInfo(ConnectionInfo info);
}
