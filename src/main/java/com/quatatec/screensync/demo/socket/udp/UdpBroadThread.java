/*
 * Performs one UDP discovery or pairing exchange on its own thread and posts the reply to a
 * Handler. With mode 1 it sends a deviceSearch JSON packet to a multicast group on port 7689,
 * waits for a searchResponse and posts it as what 0. Any other mode sends a getDeviceInfo packet
 * carrying the PIN to a single ip, waits for getDeviceInfoResponse and posts it as what 1.
 * stopRunning sets the stop flag and closes the shared socket, so a blocked receive ends.
 */
package com.quatatec.screensync.demo.socket.udp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quatatec.screensync.demo.socket.SocketConstants;
import com.quatatec.screensync.demo.utils.ByteUtil;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpBroadThread extends Thread{

    private String pinCode;
    private String ip;
    private int mode;
    /**
     * Volatile because stopRunning writes it from another thread while the receive loop reads it.
     */
    private volatile boolean stopped = false;
    /**
     * Holds the socket opened by the current mode, so that stopRunning and the finally block can
     * both close it.
     */
    private volatile DatagramSocket socket;
    private Handler handler ;

    /**
     * Mode 1 selects the multicast search; pinCode and ip are used only by the unicast pairing
     * branch.
     */
    public UdpBroadThread(Handler handler,int mode,String pinCode,String ip){
        this.handler = handler;
        this.mode = mode;
        this.pinCode = pinCode;
        this.ip = ip;
    }
    /**
     * 终止线程
     */
    public void stopRunning() {
        stopped = true;
        // 关闭socket, 阻塞的接收随之结束
        if (socket != null) {
            // Closing the socket makes a pending receive throw a SocketException; the IOException
            // catch absorbs it, and the thread then finishes.
            socket.close();
        }
    }

    @Override
    public void run() {
        sendBroadcast();
    }
    private void sendBroadcast() {
        try {
            if(mode == 1){
                // 搜索地址: 设置 discoveryAddress, 默认组播地址 239.255.255.250
                String address = SharedPreUtils.getInstance().getString("discoveryAddress");
                InetAddress group = InetAddress.getByName(address.length() == 0 ? "239.255.255.250" : address);
                MulticastSocket mulSocket = new MulticastSocket();
                // Published before the send and the blocking receive, so stopRunning can interrupt
                // the wait.
                socket = mulSocket;
                // The group is joined only when the address is multicast; a unicast
                // discoveryAddress is still sent the packet directly.
                if (group.isMulticastAddress()) {
                    mulSocket.joinGroup(group);
                }
                byte[] bs = buildSearchPacket();
                DatagramPacket pack = new DatagramPacket(bs, bs.length,group,
                        7689);
                mulSocket.send(pack);//发送 设备搜索
                // Loops until a searchResponse arrives or stopRunning is called; replies with any
                // other cmdType are ignored and receiving continues.
                while (!stopped) {
                    byte[] recebuf = new byte[512];
                    DatagramPacket recePacket = new DatagramPacket(recebuf, recebuf.length);
                    mulSocket.receive(recePacket);// 阻塞接收
                    // Drops the last received byte before decoding, so a 120-byte datagram is
                    // decoded from its first 119 bytes; a datagram longer than the 512-byte buffer
                    // is cut off.
                    String string = new String(recePacket.getData(), 0, recePacket.getLength()-1);
                    Log.e("udpdebug2","sendUdpBroadcaststring: "+string);
                    // A reply that is not valid JSON, or that has no cmdType, throws
                    // JSONException, and the catch ends the whole thread.
                    JSONObject json = new JSONObject(string);
                    String cmdType = json.getString("cmdType");
                    if (cmdType.equals("searchResponse")) {// 客户端返回设备信息,表示存在该设备
                        // Posts the raw reply text, not the parsed object, as msg.obj.
                        notifyHandler(0,string); // searchResponse
                        stopped = true;
                    }
                }
                mulSocket.close();
            } else {
                // 单播
                DatagramSocket udpSocket = new DatagramSocket();
                socket = udpSocket;
                byte[] bs = buildDeviceInfoPacket(pinCode);
                DatagramPacket pack = new DatagramPacket(bs, bs.length, InetAddress.getByName(ip),
                        7689);
                udpSocket.send(pack);//发送 设备配对
                // Same receive loop as the search branch, but it waits for getDeviceInfoResponse.
                while (!stopped) {
                    byte[] recebuf = new byte[512];
                    DatagramPacket recePacket = new DatagramPacket(recebuf, recebuf.length);
                    udpSocket.receive(recePacket);// 阻塞接收
                    String string = new String(recePacket.getData(), 0, recePacket.getLength()-1);
                    Log.e("udpdebug2","sendUdpBroadcaststring: "+string);
                    JSONObject json = new JSONObject(string);
                    String cmdType = json.getString("cmdType");
                    if (cmdType.equals("getDeviceInfoResponse")) {// 客户端返回设备信息,表示存在该设备
                        // deviceInfo is a JSON string nested inside the reply, so it is parsed a
                        // second time.
                        String resString = json.getString("deviceInfo");
                        JSONObject deviceInfo = new JSONObject(resString);
                        // The handler is notified before the port check, so it gets the reply even
                        // when the port is 0.
                        notifyHandler(1,string); //  getDeviceInfoResponse 1
                        stopped = true;
                        if (deviceInfo.getInt("port") != 0){
                            SharedPreUtils.getInstance().putString("deviceNamePINCODE" +ip, pinCode);
                        }
                    }
                }
                udpSocket.close();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Sends a new Message through sendMessage, so the reply is handled on the Handler's looper
     * thread.
     */
    private void notifyHandler(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * 构建发送数据包
     */
    private byte[] buildDeviceInfoPacket(String pinCode) throws JSONException {
        // Pairing request: JSON with cmdType getDeviceInfo, the PIN as message and a millisecond
        // timestamp as id, encoded in the platform default charset and followed by
        // SocketConstants.COMMAND_PACKET_BYTE.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmdType","getDeviceInfo");
        jsonObject.put("message",pinCode);
        Log.e("udpdebug", "sendDeviceSearch: pincode "+pinCode);
        jsonObject.put("id",""+System.currentTimeMillis());
        jsonObject.put("sourceName", "XNMobileAssist");
        String requestJson = jsonObject.toString();
        // 数据包的尾部分
        byte[] tail = SocketConstants.COMMAND_PACKET_BYTE;
        byte[] requestJsonB = requestJson.getBytes(Charset.defaultCharset());
        return ByteUtil.addBytes(requestJsonB, tail);
    }

    /**
     * 构建设备搜索数据包
     */
    private byte[] buildSearchPacket() throws JSONException {
        // Search request: JSON with cmdType deviceSearch, source and destination names and a
        // millisecond timestamp as id, followed by the same tail bytes as the pairing request.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",""+System.currentTimeMillis());
        jsonObject.put("sourceName", "XNMobileAssist");
        jsonObject.put("dstName", "XNDeviceService");
        jsonObject.put("state", "sucess");
        jsonObject.put("cmdType", "deviceSearch");
        String requestJson = jsonObject.toString();
        // 数据包的尾部分
        byte[] tail = SocketConstants.COMMAND_PACKET_BYTE;
        byte[] requestJsonB = requestJson.getBytes(Charset.defaultCharset());
        return ByteUtil.addBytes(requestJsonB, tail);
    }
}
