package com.quatatec.screensync.demo.socket.oksocket.interfaces;

/**
 * 读取器协议
 */
public interface IReaderProtocol {

    /**
     * @return 获取协议头长度
     */
    int getHeaderLength();

}
