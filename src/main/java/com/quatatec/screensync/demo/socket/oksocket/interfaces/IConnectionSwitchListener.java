/*
 * Callback that receives the manager whose target changed, together with the previous and the new
 * ConnectionInfo.
 */
package com.quatatec.screensync.demo.socket.oksocket.interfaces;

import com.quatatec.screensync.demo.socket.oksocket.ConnectionInfo;

/**
 * 链接切换监听
 */

public interface IConnectionSwitchListener {

    void onSwitched(IConnectionManager iConnectionManager, ConnectionInfo oldInfo, ConnectionInfo newInfo);
}
