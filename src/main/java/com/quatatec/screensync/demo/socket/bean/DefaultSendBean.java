package com.quatatec.screensync.demo.socket.bean;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.utils.ByteUtil;

/**
 * 基本的发送消息结构
 */

public class DefaultSendBean implements ISendable {

    /**
     * Empty by default so parse() still frames a packet for the no-argument constructor.
     * Subclasses set cmd and subCmd before parse().
     */
    protected byte[] cmd = new byte[0];

    protected byte[] subCmd = new byte[0];


    /**
     * Frame order is DEVICE_REGISTER_COMMAND, the encoded length, cmd, subCmd, then one checksum byte.
     */
    @Override
    public final byte[] parse() {
        byte[] headerCmd = SocketConstants.DEVICE_REGISTER_COMMAND;

        // The sum is the whole packet: the 3 counts the two length bytes and the checksum byte. For example,
        // the 4-byte DEVICE_REGISTER_COMMAND, a 1-byte cmd and a 4-byte subCmd give 12.
        int totalLength = headerCmd.length + cmd.length + subCmd.length + 3;

        //计算整个数据包的长度
        byte[] lengthBytes = ByteUtil.intToBytes(totalLength);

        //头部之后加入长度
        byte[] finalAdd = ByteUtil.addBytes(headerCmd, lengthBytes);
        //拼装起来
        byte[] addBytes = ByteUtil.addBytes(finalAdd, cmd);
        byte[] totle = ByteUtil.addBytes(addBytes, subCmd);
        //加入校验码
        byte[] check = new byte[1];
        // The checksum covers everything built so far, header and length included, and is appended
        // last.
        check[0] = ByteUtil.makeChecksum(totle);
        return ByteUtil.addBytes(totle, check);
    }

    public DefaultSendBean() {

    }

    /**
     * The arrays are stored as given, so later changes by the caller show up in parse().
     */
    public DefaultSendBean(byte[] cmd, byte[] subCmd) {
        this.cmd = cmd;
        this.subCmd = subCmd;
    }
}
