package com.quatatec.screensync.demo.socket.oksocket.interfaces;

/**
 * 可发送的心跳包
 */
public interface IPulseSendable extends ISendable {

}
