/*
 * Sends a single request asking a device at ip:port to turn screen sharing on or off, advertises
 * this device's RTSP stream URL, and waits for the matching reply. The request frame is the
 * DEVICE_REGISTER_COMMAND header, a length field, the SHARE_SCREEN_BUTTONS command, a text body
 * and a checksum byte. Replies are matched on their first four bytes and on the sub-command in
 * bytes 6 and 7. The result goes out as a local broadcast: SHARE_SCREEN_QUICK_RESPONSE with the
 * reply payload, SocketTimeOut after 5 seconds of silence, or SocketExcption on other IO errors.
 */
package com.quatatec.screensync.demo.socket.udp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.socket.ByteArrayWrapper;
import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.utils.ByteUtil;
import com.quatatec.screensync.demo.utils.CommonUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class UdpQuickScreenThread extends Thread{

    // 判断是否需要开启或关闭投屏功能
    private boolean on=true;
    private String ip;
    private int port;
    private Context context;
    private int rtspPort;

    public UdpQuickScreenThread(Context context,boolean onOrOff,String ip,int port,int rtspPort){
        this.context = context;
        this.ip = ip;
        this.port = port;
        this.on = onOrOff;
        this.rtspPort = rtspPort;
    }

    private void sendQuickScreenRequest() {
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            byte[] bytes = buildQuickScreenPacket(on);
            DatagramPacket dp = new DatagramPacket(bytes, bytes.length,
                    InetAddress.getByName(ip), port);
            ds.send(dp);
            boolean circle = true;
            // Set before the first receive, so each receive waits at most 5000 ms; the timer
            // restarts for every receive, so unrelated packets keep the loop running.
            ds.setSoTimeout(5000);
            while (circle) {
                byte[] rebuf = new byte[512];
                DatagramPacket rdp = new DatagramPacket(rebuf, rebuf.length);
                ds.receive(rdp);
                // Only the first four bytes are compared, so a reply with a different header is
                // skipped and the loop keeps receiving.
                byte[] copyOfRange = Arrays.copyOfRange(rebuf, 0, 4);
                ByteArrayWrapper byteArrayWrapper = new ByteArrayWrapper(copyOfRange);
                if (byteArrayWrapper.equals(new ByteArrayWrapper(SocketConstants.DEVICE_REGISTER_COMMAND))) {
                    // Reads the length field at offset 4; it marks the end of both the logged text
                    // and the payload.
                    int jsonLength = ByteUtil.bytesToInt(rebuf, 4);
                    Log.d("ResposeListener","监听到: " + new String(rebuf, 0, jsonLength));

                    byte[] subCmd = Arrays.copyOfRange(rebuf, 6, 8);
                    ByteArrayWrapper subCmdArrayWrapper = new ByteArrayWrapper(subCmd);
                    // 响应子指令
                    byte[] responseSubCmd = Arrays.copyOfRange(rebuf, 8, jsonLength - 1);
                    if (subCmdArrayWrapper.equals(new ByteArrayWrapper(SocketConstants.SHARE_SCREEN_BUTTONS_RESPONSE))) {
                        circle = false;
                        // 操作回调
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("responseSubCmd",responseSubCmd);
                        CommonUtils.sendLocalBroadcast(context,"SHARE_SCREEN_QUICK_RESPONSE",bundle);
                    }

                }
            }
            ds.close();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            CommonUtils.sendLocalBroadcast(context,"SocketTimeOut",bundle);
        } catch (IOException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            CommonUtils.sendLocalBroadcast(context,"SocketExcption",bundle);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    @Override
    public void run() {
        sendQuickScreenRequest();
    }

    private  byte[] buildQuickScreenPacket(boolean on) {
        // 头部分
        byte[] header = SocketConstants.DEVICE_REGISTER_COMMAND;
        byte[] command = SocketConstants.SHARE_SCREEN_BUTTONS;
        String rtsp = "rtsp://" + CommonUtils.getWifiAddr() + ":" +rtspPort + "/screen";
        byte[] requestJsonB;
        if (on) {
            String request = String.format("{%s}{%s}{%s}", "On", rtsp, MyApp.getDeviceName());
            requestJsonB = request.getBytes();
        } else {
            String request = String.format("{%s}{%s}{%s}", "Off", rtsp, MyApp.getDeviceName());
            requestJsonB = request.getBytes();
        }
        // The length field is header plus command plus body plus 3; for example, a 4-byte header,
        // a 2-byte command and a 40-byte body give 49.
        byte[] preBand = ByteUtil.addBytes(header, ByteUtil.intToBytes(header.length + command.length + requestJsonB.length + 3));
        byte[] headerAndCommand = ByteUtil.addBytes(preBand, command);
        byte[] packet = ByteUtil.addBytes(headerAndCommand, requestJsonB);
        // 尾部分
        // checksum
        byte crc = ByteUtil.makeChecksum(packet);
        byte[] tail = new byte[]{crc};
        return ByteUtil.addBytes(packet, tail);
    }
}
