/*
 * Holds the fixed IP and port a ConnectionManager connects to and passes back in each listener
 * callback.
 */
package com.quatatec.screensync.demo.socket.oksocket;

/**
 * 连接信息: 对端的IP和端口
 */
public class ConnectionInfo {
    private final String ip;
    private final int port;

    public ConnectionInfo(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
