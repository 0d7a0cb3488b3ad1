/*
 * Declares the single connect operation that a connection manager uses to open its channel.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

/**
 * 可连接性
 */

public interface IConnectable {
    void connect();
}
