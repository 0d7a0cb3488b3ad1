/*
 * Declares closing a connection either normally or with the Exception that caused it.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

/**
 * 可关闭连接性
 */

public interface IDisConnectable {

    void disconnect();

    void disconnectWithError(Exception e);
}
