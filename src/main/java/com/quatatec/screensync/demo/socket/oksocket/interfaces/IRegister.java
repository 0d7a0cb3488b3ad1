/*
 * Generic adding and removing of listeners of type T, each call returning an E; IConnectionManager
 * binds E to itself.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

/**
 * 链接注册
 */
public interface IRegister<T, E> {

    E register(T socketActionListener);

    E unregister(T socketActionListener);
}
