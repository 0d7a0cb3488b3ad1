package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;

/**
 * 控制指令:
 * isOpen 为true时，开启白板，否则关闭白板
 */

public class WhiteBoardBean extends DefaultSendBean {

    public WhiteBoardBean(boolean isOpen, String backgroundPic) {
        this.cmd = SocketConstants.WHITE_BOARD_CLEAR;
        if (isOpen) {
            // backgroundPic goes in the second brace pair, for example "{On}{bg.png}".
            subCmd = String.format("{%s}{%s}", "On", backgroundPic).getBytes();
        } else {
            subCmd = String.format("{%s}{%s}", "Off", backgroundPic).getBytes();
        }
    }

    /**
     * Sends the scale in braces under WHITE_PAGE_TURN, so 2 gives "{2}".
     */
    public WhiteBoardBean(int scale) {
        this.cmd = SocketConstants.WHITE_PAGE_TURN;
        subCmd = String.format("{%s}", scale).getBytes();
    }
}
