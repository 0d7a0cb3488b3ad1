/*
 * Thread subclass with a stopServer method; run is not overridden, so starting this thread runs
 * only Thread's default behaviour.
 */
package com.quatatec.screensync.demo.socket.server;

public class ServerThread extends Thread {

    public void stopServer(){
        throw new NullPointerException();
    }
}
