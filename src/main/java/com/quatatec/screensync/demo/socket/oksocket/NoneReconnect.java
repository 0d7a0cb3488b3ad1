package com.quatatec.screensync.demo.socket.oksocket;

/**
 * 不重连: 断开后不再自动连接
 */
public class NoneReconnect {
}
