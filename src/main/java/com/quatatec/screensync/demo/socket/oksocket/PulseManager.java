package com.quatatec.screensync.demo.socket.oksocket;

/**
 * 心跳管理; 本连接不发送心跳
 */
public class PulseManager {
}
