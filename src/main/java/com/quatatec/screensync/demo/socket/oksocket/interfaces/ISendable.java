/*
 * Serializable payload that turns itself into the bytes to transmit through parse.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

import java.io.Serializable;

/**
 * 可发送性
 */
public interface ISendable extends Serializable {

    byte[] parse();

}
