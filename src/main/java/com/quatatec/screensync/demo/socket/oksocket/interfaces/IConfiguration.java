package com.quatatec.screensync.demo.socket.oksocket.interfaces;

import com.quatatec.screensync.demo.socket.oksocket.OkSocketOptions;

/**
 * 连接通道配置
 */
public interface IConfiguration {
    /**
     * @return 新建一个连接通道
     */
    IConnectionManager createConnectionManager(OkSocketOptions okSocketOptions);

    /**
     * @return 获取连接通道配置
     */
    OkSocketOptions getOptions();
}
