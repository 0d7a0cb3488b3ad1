/*
 * Writer contract matching IReader: initStreams supplies the OutputStream and the state reporter,
 * write takes an ISendable, and isWriting reports progress.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

import java.io.OutputStream;

/**
 * 写入器
 */

public interface IWriter<T extends IIOCoreOptions> {

    boolean isWriting() throws RuntimeException;

    void write(ISendable sendable);

    void initStreams(OutputStream outputStream, IStateSender iStateSender);

    void setOptions(T options);

    void close();
}
