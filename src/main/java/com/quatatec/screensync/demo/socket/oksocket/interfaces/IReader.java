/*
 * Reader contract that takes an InputStream and an IStateSender through initStreams, reads data,
 * closes, and accepts options bounded by IIOCoreOptions.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

import java.io.InputStream;

/**
 * 读取器
 */
public interface IReader<T extends IIOCoreOptions> {

    void read() throws RuntimeException;

    void initStreams(InputStream inputStream, IStateSender iStateSender);

    void close();

    void setOptions(T options);
}
