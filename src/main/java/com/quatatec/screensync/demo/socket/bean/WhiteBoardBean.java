package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;

/**
 * 控制指令:
 * IS_OPEN 为true时，开启白板，否则关闭白板
 */

public class WhiteBoardBean extends DefaultSendBean {

    public WhiteBoardBean(boolean IS_OPEN, String BACKGROUND_PIC) {
        this.cmd = SocketConstants.WHITE_BOARD_CLEAR;
        if (IS_OPEN) {
            // BACKGROUND_PIC goes in the second brace pair, for example "{On}{bg.png}".
            subCmd = String.format("{%s}{%s}", "On", BACKGROUND_PIC).getBytes();
        } else {
            subCmd = String.format("{%s}{%s}", "Off", BACKGROUND_PIC).getBytes();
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
