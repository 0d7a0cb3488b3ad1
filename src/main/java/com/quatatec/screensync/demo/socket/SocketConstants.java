/*
 * Byte codes for the screen-sharing socket protocol. Most are two-byte command identifiers grouped
 * by their first byte, alongside a four-byte register command and a one-byte filler. Many replies
 * reuse their request's bytes, such as SHARE_SCREEN and SHARE_SCREEN_RESPONSE, both {0x20, 0x01},
 * so a code alone does not show direction. The array references are final but their elements can
 * still be written, and any write is seen by every holder of the array, including the keys in
 * SocketAdapter.responseNames.
 */
package com.quatatec.screensync.demo.socket;

public class SocketConstants {




    // 设备注册指令
    public static final byte[] DEVICE_REGISTER_COMMAND = {0x4F, 0x64, 0x69, 0x6E};
    // 指令包发送的第5和6个字节
    public static final byte[] COMMAND_PACKET_BYTE = {0x0};
    /** 设备注册指令应答 */
    public static final byte[] DEVICE_REGISTERED_RESPONSE = {0x10, 0x01};
    public static final byte[] COMMAND_1002 = {0x10, 0x02};
    // 查找设备
    public static final byte[] DEVICE_SEARCH = {0x10, 0x03};
    // 查找设备应答
    public static final byte[] DEVICE_SEARCH_RESPONSE = {0x10, 0x04};
    // 协议版本号
    public static final byte[] PROTOCOL_VERSION = {0x11, 0x01};
    /** 协议版本号应答 */
    public static final byte[] PROTOCOL_VERSION_RESPONSE = {0x11, 0x01};
    // 投屏指令，IOS特有
    public static final byte[] IOS_SHARE_SCREEN = {0x12, 0x01};
    // 主动发送音视频投屏指令
    public static final byte[] SHARE_SCREEN = {0x20, 0x01};
    /** 音视频投屏应答 */
    public static final byte[] SHARE_SCREEN_RESPONSE = {0x20, 0x01};
    // 投屏后主动发送控制显示控件指令
    public static final byte[] SHARE_SCREEN_BUTTONS = {0x21, 0x01};
    /** 音视频投屏控制显示控件应答 */
    public static final byte[] SHARE_SCREEN_BUTTONS_RESPONSE = {0x21, 0x01};
    // 通知终端更新屏幕方向信息
    public static final byte[] SHARE_SCREEN_DIRECTION = {0x22, 0x01};
    /** 通知终端更新屏幕方向信息应答 */
    public static final byte[] SHARE_SCREEN_DIRECTION_RESPONSE = {0x22, 0x01};
    // 远程ADB连接,参数有ip和port
    public static final byte[] REMOTE_CONTROL = {0x30, 0x01};
    /** 远程ADB连接应答 */
    public static final byte[] REMOTE_CONTROL_RESPONSE = {0x30, 0x01};
    // 远程控制
    public static final byte[] REMOTE_OPERATION = {0x31, 0x02};
    // 文件传输
    public static final byte[] FILE_TRANSFER = {0x40, 0x00};
    /** 文件传输应答 */
    public static final byte[] FILE_TRANSFER_RESPONSE = {0x40, 0x00};
    // 发送文件
    public static final byte[] SEND_FILE_RESPONSE = {0x40, 0x01};
    // 终止文件传输
    public static final byte[] FILE_TRANSFER_STOP = {0x40, 0x02};
    // 重点文件列表
    public static final byte[] FILE_SWITCH_RESPONSE = {0x42, 0x01};
    // 重点文件选择响应
    public static final byte[] FILE_SELECT_RESPONSE = {0x42, 0x01};
    // 查询课件
    public static final byte[] COURSEWARE_QUERY = {0x44, 0x00};
    // 开始放映ppt
    public static final byte[] PPT_START = {0x44, 0x01};
    // 上下页翻页
    public static final byte[] PAGE_TURN = {0x44, 0x02};
    // ppt更新状态
    public static final byte[] PPT_UPDATE_STATUS = {0x44, 0x03};
    // 多媒体播放
    public static final byte[] MEDIA_PLAY = {0x44, 0x04};
    // 接收端推送播放进度
    public static final byte[] RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS = {0x44, 0x05};
    // 查询ppt
    public static final byte[] PPT_PLAY = {0x45, 0x00};
    /**
     * Identical to PPT_PLAY; the same holds for each PPT response below that has a request of the
     * matching name.
     */
    public static final byte[] PPT_PLAY_RESPONSE = {0x45, 0x00};
    // ppt 翻页
    public static final byte[] PPT_PAGE_TURN = {0x45, 0x02};
    public static final byte[] PPT_PAGE_TURN_RESPONSE = {0x45, 0x02};
    // ppt 细微变化
    public static final byte[] PPT_STEP = {0x45, 0x03};
    public static final byte[] PPT_STEP_RESPONSE = {0x45, 0x03};
    // ppt 状态更新
    public static final byte[] PPT_STATUS = {0x45, 0x04};
    public static final byte[] PPT_STATUS_RESPONSE = {0x45, 0x04};
    public static final byte[] PPT_STATUS_CHANGE = {0x45, 0x05};
    public static final byte[] PPT_STATUS_CHANGE_RESPONSE = {0x45, 0x05};
    // ppt 方向
    public static final byte[] PPT_DIRECTION = {0x45, 0x06};
    /**
     * No request constant here carries {0x45, 0x07}; PPT_DIRECTION stops at {0x45, 0x06}.
     */
    public static final byte[] PPT_THUMBNAILS_RESPONSE = {0x45, 0x07};
    // 保存/删除书写笔记
    public static final byte[] HANDWRITING_NOTE = {0x50, 0x00};
    /**
     * Second code of the 0x50 group, after HANDWRITING_NOTE at {0x50, 0x00}.
     */
    public static final byte[] DELETE_HANDWRITING = {0x50, 0x01};
    public static final byte[] DELETE_HANDWRITING_RESPONSE = {0x50, 0x01};
    // 电子班牌
    public static final byte[] MOBILE_BOOTH = {0x60, 0x01};
    /**
     * SocketAdapter routes the mobile booth reply by its JSON cmdType "mobileBoothResponse", not
     * by this code.
     */
    public static final byte[] MOBILE_BOOTH_RESPONSE = {0x60, 0x01};

    // 清除白板
    public static final byte[] WHITE_BOARD_CLEAR = {0x70, 0x01};
    /**
     * WHITE_BOARD_CLEAR, this reply, WHITE_PAGE_TURN and its reply are all {0x70, 0x01}, so none
     * of these four can be told apart by code, and in responseNames the page-turn name wins.
     */
    public static final byte[] WHITE_BOARD_RESPONSE = {0x70, 0x01};
    // 白板翻页
    public static final byte[] WHITE_PAGE_TURN = {0x70, 0x01};
    public static final byte[] WHITE_PAGE_TURN_RESPONSE = {0x70, 0x01};
    // 文件传输应答
    public static final byte[] FILE_TRANSFER_ACK = {(byte) 0xF0, 0x02};
    /**
     * The (byte) cast is needed because 0xF0 is the int 240, above the byte limit of 127, so it is
     * stored as -16. RECEIVE_FILE and ABORT_FILE_TRANSFER below likewise share {0xF0, 0x03}.
     */
    public static final byte[] FILE_TRANSFER_ACK_RESPONSE = {(byte) 0xF0, 0x02};
    // 接收文件
    public static final byte[] RECEIVE_FILE = {(byte) 0xF0, 0x03};
    // 中止文件传输
    public static final byte[] ABORT_FILE_TRANSFER = {(byte) 0xF0, 0x03};

}
