package com.quatatec.screensync.demo.socket;

// Socket接口

public interface SocketAidlInterface {

}
