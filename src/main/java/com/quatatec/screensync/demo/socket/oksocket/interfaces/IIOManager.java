/*
 * Contract for an IO manager that starts, sends ISendable data, receives read exceptions and
 * accepts options of type E.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

/**
 * IO管理器
 */
public interface IIOManager<E extends IIOCoreOptions> {

    void start();

    void send(ISendable sendable);

    void onException(Exception readerParseException);

    void setOptions(E options);
}
