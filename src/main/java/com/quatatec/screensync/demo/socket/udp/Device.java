package com.quatatec.screensync.demo.socket.udp;

/**
 * A receiver found on the network. type is the line shown under its name (first or last
 * connection); getIp gives the ip for the third line.
 */
public class Device {

    private String name;
    private String type;
    private String ip;

    public Device(String name, String type, String ip, String uuid) {
        this.name = name;
        this.type = type;
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }
}
