/*
 * Reports a state name, either alone or with Serializable data, to whatever receives IO progress.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

import java.io.Serializable;

/**
 * 信息发送汇报
 */

public interface IStateSender {

    void reportState(String currentState);

    void reportStateData(String currentState, Serializable data);
}
