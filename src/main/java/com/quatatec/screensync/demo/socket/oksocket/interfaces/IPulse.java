package com.quatatec.screensync.demo.socket.oksocket.interfaces;

/**
 * 心跳包标志
 */
public interface IPulse {

}
