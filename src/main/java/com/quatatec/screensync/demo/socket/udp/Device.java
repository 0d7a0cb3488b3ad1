package com.quatatec.screensync.demo.socket.udp;

/**
 * A receiver found on the network. type is the line shown under its name (first or last
 * connection); getAddress gives the ip for the third line.
 */
public class Device {

    private String name;
    private String type;
    private String ip;
    private String uuid;

    public Device(String name, String type, String ip, String uuid) {
        this.name = name;
        this.type = type;
        this.ip = ip;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAddress() {
        return ip;
    }

    public String getIp() {
        return ip;
    }
}
