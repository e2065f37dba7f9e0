/*
 * open starts a daemon thread that connects with a ten-second timeout and wraps the socket in TLS
 * when a certificate is given. It then reports onconnected and stays in readLoop, passing each
 * decoded message to the handler until the connection ends. The closed and notifyClose flags are
 * shared between that thread and callers of close, and they decide whether disconnected is
 * reported. send is synchronized and may be called from any thread once the connection exists.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket;

import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.BinTransactionManager;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinMessage;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP (or, with a certificate, TLS) connection to a signalling server. open connects on its own
 * thread, which then reads messages until the connection ends.
 */
public class BinSocket {

    private static final String TAG = "BinSocket";
    /**
     * Milliseconds allowed for the TCP connect before connectFailed is reported.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private final String ip;
    private final int port;
    private final IBinSocketCallback callback;
    private final IBinSocketReceiveHandler handler;
    private final BinSocketCertificate certificate;
    /**
     * Holds the transactions of this connection only, so replacing the socket also drops the
     * transactions that were waiting on the old one.
     */
    private final BinTransactionManager manager = new BinTransactionManager(this);
    private volatile Socket socket;
    private volatile boolean closed;
    /**
     * Stays true unless close says otherwise, so a connection lost without any close call still
     * reports disconnected.
     */
    private volatile boolean notifyClose = true;

    public BinSocket(String ip, int port, IBinSocketCallback callback, IBinSocketReceiveHandler handler,
            BinSocketCertificate certificate) {
        this.ip = ip;
        this.port = port;
        this.callback = callback;
        this.handler = handler;
        this.certificate = certificate;
    }

    public BinTransactionManager getManager() {
        return manager;
    }

    public boolean isConnected() {
        // The closed flag also covers a close that came before the connecting thread had assigned
        // the socket.
        return socket != null && socket.isConnected() && !socket.isClosed() && !closed;
    }

    public void open() {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket plain = new Socket();
                try {
                    plain.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                    // With autoClose true, closing the TLS socket also closes the plain one. The
                    // TLS handshake starts on the first read or write, so a handshake failure
                    // surfaces in readLoop or send rather than as connectFailed.
                    socket = certificate == null ? plain
                            : certificate.socketFactory().createSocket(plain, ip, port, true);
                    // close ran while connecting, when socket was still null and so could not be
                    // closed there; it is closed here instead, and readLoop then ends at once.
                    if (closed) {
                        socket.close();
                    }
                } catch (Exception e) {
                    // Any connect or TLS setup failure ends the thread here without readLoop;
                    // close is never called, so closed stays false.
                    try {
                        plain.close();
                    } catch (IOException ignored) {
                    }
                    FinLog.e(TAG, "connect to " + ip + ":" + port + " failed: " + e);
                    callback.connectFailed();
                    return;
                }
                callback.onconnected();
                readLoop();
            }
        }, "BinSocket-" + ip + ":" + port);
        // A daemon thread does not keep the process alive while it blocks on a read.
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            while (!closed) {
                BinMessage message = BinMessage.read(in);
                // Reported before the handler runs, so it fires even when handling the message
                // then fails.
                callback.onRecvBack(0);
                // The handler runs on this reading thread, so the next message is not read until
                // it returns.
                handler.received(message);
            }
        } catch (IOException e) {
            FinLog.d(TAG, "connection ended: " + e);
        }
        // Read before close(false), which would set closed. When a caller has already closed,
        // close(false) returns at once and keeps that caller's notify value. A remote end gives
        // byUs false, and disconnected is reported; close(true) gives byUs and notifyClose true,
        // and it is reported; close(false) gives neither, and it is not.
        boolean byUs = closed;
        close(false);
        if (!byUs || notifyClose) {
            callback.disconnected();
        }
    }

    /**
     * Synchronized, so messages sent from different threads are never interleaved on the stream.
     * Before a socket exists, the null access lands in the catch, and the call reports -1 and
     * returns false.
     */
    public synchronized boolean send(BinMessage message) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(message.toBytes());
            out.flush();
            callback.onSendBack(0);
            return true;
        } catch (Exception e) {
            FinLog.e(TAG, "send failed: " + e);
            callback.onSendBack(-1);
            return false;
        }
    }

    /**
     * Ends the connection; notify tells whether the callback then hears disconnected.
     */
    public void close(boolean notify) {
        // Only the first close counts, and its notify value is the one readLoop sees.
        if (closed) {
            return;
        }
        // Written before the volatile closed flag, so a thread that sees closed as true also sees
        // this value.
        notifyClose = notify;
        closed = true;
        try {
            if (socket != null) {
                // Closing the socket makes the reader's blocked read throw, which ends readLoop.
                socket.close();
            }
        } catch (IOException e) {
            FinLog.e(TAG, "close failed: " + e);
        }
    }
}
