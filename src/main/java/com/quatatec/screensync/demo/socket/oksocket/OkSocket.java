package com.quatatec.screensync.demo.socket.oksocket;

/**
 * 入口: OkSocket.open(info).option(options) 得到一个连接管理器
 */
public class OkSocket {

    public static ConnectionManager open(ConnectionInfo info) {
        return new ConnectionManager(info);
    }
}
