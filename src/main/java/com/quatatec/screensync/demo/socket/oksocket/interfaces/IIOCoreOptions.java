/*
 * Supplies the byte order and buffer size from which IO components read their settings.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

import java.nio.ByteOrder;

/**
 * IO参数
 */

public interface IIOCoreOptions {
    ByteOrder getByteOrder();

    int getBufferSize();
}
