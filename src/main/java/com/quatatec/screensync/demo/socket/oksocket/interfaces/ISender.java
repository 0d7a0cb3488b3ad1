/*
 * Sends an ISendable and returns a T; IConnectionManager binds T to itself.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

/**
 * 发送
 */

public interface ISender<T> {

    T send(ISendable sendable);

}
