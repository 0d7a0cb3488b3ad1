package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;

public class ScreenDirectBean extends DefaultSendBean {

    /**
     * Wraps content in braces under SHARE_SCREEN_DIRECTION, so "abc" becomes "{abc}". getBytes uses the default
     * charset.
     */
    public ScreenDirectBean( String content) {
        this.subCmd = String.format("{%s}", content).getBytes();
        this.cmd = SocketConstants.SHARE_SCREEN_DIRECTION;
    }
}
