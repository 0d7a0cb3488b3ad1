/*
 * The socket, the writer thread and the connected flag are shared by the caller's thread, the
 * connect-and-read thread and the writer thread, hence volatile. Anything sent before connect() is
 * dropped by its queue.clear(). A failed connect reports onConnectionFailed but never
 * onSocketDisconnection, since connected stays false. A read failure and a caller's disconnect()
 * both end in disconnectWithError. There the flag is swapped under the lock, so only the first
 * caller notifies.
 */
package com.quatatec.screensync.demo.socket.oksocket;

import com.quatatec.screensync.demo.socket.oksocket.interfaces.IConnectionManager;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISendable;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.ISocketActionListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 连接管理: 在子线程中连接; 写线程依次发送每个ISendable的parse()字节;
 * 读线程把每条以0x00结尾的消息(含0x00)交给监听者. 不重连, 无心跳.
 */
public class ConnectionManager implements IConnectionManager {

    /**
     * Replaceable through setInfo; the connect thread reads it when it runs.
     */
    private ConnectionInfo info;
    /**
     * Defaults until option() is called; connect uses its connect timeout.
     */
    private OkSocketOptions options = new OkSocketOptions.Builder().build();
    /**
     * Copy-on-write, so listeners may be added or removed while a socket thread is iterating.
     */
    private final List<ISocketActionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Unbounded, so offer in send never blocks or fails.
     */
    private final BlockingQueue<ISendable> queue = new LinkedBlockingQueue<>();
    private volatile Socket socket;
    private volatile Thread writer;
    private volatile boolean connected;

    ConnectionManager(ConnectionInfo info) {
        this.info = info;
    }

    public ConnectionManager option(OkSocketOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public IConnectionManager createConnectionManager(OkSocketOptions okSocketOptions) {
        // A new manager with the same info but its own queue, listeners and socket; nothing of
        // this connection is shared.
        return new ConnectionManager(info).option(okSocketOptions);
    }

    @Override
    public OkSocketOptions getOptions() {
        return options;
    }

    @Override
    public void connect() {
        // Each connect uses a fresh socket. The threads keep the local s, so they stay on their
        // own socket even if a later connect replaces the field.
        final Socket s = new Socket();
        socket = s;
        queue.clear();
        new Thread("socket-connect-read") {
            @Override
            public void run() {
                try {
                    s.connect(new InetSocketAddress(info.getIp(), info.getPort()), options.getConnectTimeout());
                } catch (IOException e) {
                    close(s);
                    for (ISocketActionListener listener : listeners) {
                        listener.onConnectionFailed(info, null, e);
                    }
                    return;
                }
                // Set before the writer starts and before the success callbacks, so a listener
                // sees isConnected() true.
                connected = true;
                writer = new Thread("socket-write") {
                    @Override
                    public void run() {
                        write(s);
                    }
                };
                writer.start();
                for (ISocketActionListener listener : listeners) {
                    listener.onConnectionSucceed(info, null);
                }
                // Blocks this thread until the stream ends or fails.
                read(s);
            }
        }.start();
    }

    private void write(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            while (true) {
                // take() waits for the next send; each item is flushed on its own.
                out.write(queue.take().parse());
                out.flush();
            }
        } catch (IOException e) {
            // the reader sees the closed socket and reports the loss
            close(s);
        } catch (InterruptedException e) {
            // disconnected
        }
    }

    private void read(Socket s) {
        try {
            // Buffered because bytes are read one at a time.
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                message.write(b);
                // For example, bytes 'a','b',0 are delivered as one three-byte message. Trailing
                // bytes with no zero are never delivered.
                if (b == 0) {
                    OriginalData data = new OriginalData(message.toByteArray());
                    message.reset();
                    for (ISocketActionListener listener : listeners) {
                        listener.onOriginalDataReceived(info, null, data);
                    }
                }
            }
            // End of stream is turned into an exception so it takes the same path as a read error.
            throw new SocketException("end of stream, the connection was closed by the server");
        } catch (IOException e) {
            disconnectWithError(new ReadException(e));
        }
    }

    /**
     * Tolerates null and ignores errors on close.
     */
    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void disconnect() {
        // A null error marks a disconnect the caller asked for.
        disconnectWithError(null);
    }

    /**
     * Closes the link; listeners hear onSocketDisconnection once per established connection.
     */
    @Override
    public void disconnectWithError(Exception e) {
        boolean wasConnected;
        // Read and cleared together under the lock, so two concurrent callers cannot both see
        // true.
        synchronized (this) {
            wasConnected = connected;
            connected = false;
        }
        // Closing the socket ends the reader's blocked read. The reader then calls this method
        // again, but finds connected false and stays silent.
        close(socket);
        Thread w = writer;
        if (w != null) {
            // Wakes the writer out of take().
            w.interrupt();
        }
        if (wasConnected) {
            for (ISocketActionListener listener : listeners) {
                listener.onSocketDisconnection(info, null, e);
            }
        }
    }

    @Override
    public IConnectionManager send(ISendable sendable) {
        // Queued even while disconnected; the next connect clears the queue.
        queue.offer(sendable);
        return this;
    }

    @Override
    public IConnectionManager register(ISocketActionListener socketActionListener) {
        // A listener registered twice is kept once.
        if (!listeners.contains(socketActionListener)) {
            listeners.add(socketActionListener);
        }
        return this;
    }

    @Override
    public IConnectionManager unregister(ISocketActionListener socketActionListener) {
        listeners.remove(socketActionListener);
        return this;
    }

    /**
     * @return null: no pulse is sent
     */
    @Override
    public PulseManager getPulseManager() {
        return null;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public ConnectionInfo getInfo() {
        return info;
    }

    @Override
    public void setInfo(ConnectionInfo info) {
        // Takes effect at the next connect.
        this.info = info;
    }
}
