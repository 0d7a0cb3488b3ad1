package com.quatatec.screensync.demo.socket.oksocket;

/**
 * 读取失败; 由异常构造时消息为该异常的toString(), 如 "java.net.SocketException: ..."
 */
public class ReadException extends RuntimeException {

    public ReadException(Throwable cause) {
        super(cause);
    }
}
