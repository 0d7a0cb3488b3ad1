package com.quatatec.screensync.demo.socket.oksocket;

/**
 * 读取到的一条原始消息, 含结尾的0x00
 */
public class OriginalData {
    private final byte[] bodyBytes;

    public OriginalData(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

    public byte[] getBodyBytes() {
        return bodyBytes;
    }
}
