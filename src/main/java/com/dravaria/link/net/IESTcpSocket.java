/*
 * Gives callers a Socket-like object that either connects directly or tunnels through a gateway.
 * When the SDK reports VPN mode, every public constructor opens a TLS socket to NetConfig's
 * endpoint; the host-and-port constructors and connect then send a TCP_RELAY text request naming
 * the real target and need a 200 status back before the socket carries data. In other modes a
 * plain java.net.Socket is created and connect goes straight to the address. The package-private
 * port constructor always uses the gateway, and constructor handshake failures close the gateway
 * socket before the exception leaves.
 */
package com.dravaria.link.net;

import android.text.TextUtils;

import com.dravaria.link.ErrorLog;
import com.dravaria.link.IESException;
import com.dravaria.link.IESSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

/**
 * IESLink:Socket兼容实现<p>
 * 用法同Socket一致，就一句话。<br>
 * IESTcpSocket socket = new IESTcpSocket(); <p>
 * 在iEGS模式下通过网关的SSL连接转发TCP数据，否则使用普通socket。<br>
 */
public class IESTcpSocket {
    /** 源生的socket */
    private Socket socket;

    /**
     * 构造函数，在iEGS模式下创建到网关的SSL连接，否则创建普通socket。<p>
     * @throws IESException 当IES目前未初始化，则抛出该异常。
     * @throws IOException 当发生IO错误，例如创建内部socket的时候将会抛出该异常
     */
    public IESTcpSocket() throws IESException, IOException {
        // Each constructor checks initialisation first; with no connection it only requests a
        // login and carries on, and the online type is read again afterwards so the branch below
        // sees any change the request made.
        if(!IESSDK.isIesInit()) {
            throw new IESException(51);
        }
        if(IESSDK.getOnlineType() == IESSDK.ONLINE_TYPE_NONE) {
            IESSDK.requestInodeLogin();
        }
        
        // The no-argument form only opens the gateway connection; no handshake is sent until
        // connect supplies a target.
        if(IESSDK.getOnlineType() == IESSDK.ONLINE_TYPE_VPN) {
            Endpoint endpoint = NetConfig.getEndpoint();
            socket = (SSLSocket) TrustAllSslSocketFactory.getInstance().createSocket(endpoint.getHost(), endpoint.getPort());
            return;
        }

        socket = new Socket();
    }

    /**
     * 普通socket实现
     * @param address
     * @param port
     * @param localAddr
     * @param localPort
     * @throws IESException 当IES目前未初始化或者握手失败，则抛出该异常。
     * @throws IOException 当发生IO错误，例如创建内部socket的时候将会抛出该异常
     * @see java.net.Socket#Socket(InetAddress, int, InetAddress, int)
     */
    public IESTcpSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IESException, IOException {
        // getHostName may do a reverse lookup for an address built from a raw IP, and the
        // resulting name is what the handshake or the plain Socket receives.
        this(address.getHostName(), port, localAddr, localPort);
    }

    /**
     * 普通socket实现
     * @param address
     * @param port
     * @throws IESException 当IES目前未初始化或者握手失败，则抛出该异常。
     * @throws IOException 当发生IO错误，例如创建内部socket的时候将会抛出该异常
     * @see java.net.Socket#Socket(InetAddress, int)
     */
    public IESTcpSocket(InetAddress address, int port) throws IESException, IOException {
        this(address.getHostName(), port);
    }

    /**
     * 普通socket实现
     * @param address
     * @param port
     * @param localAddr
     * @param localPort
     * @throws IESException 当IES目前未初始化或者握手失败，则抛出该异常。
     * @throws IOException 当发生IO错误，例如创建内部socket的时候将会抛出该异常
     * @see java.net.Socket#Socket(String, int, InetAddress, int)
     */
    public IESTcpSocket(String address, int port, InetAddress localAddr, int localPort) throws IESException, IOException {
        if(!IESSDK.isIesInit()) {
            throw new IESException(51);
        }
        if(IESSDK.getOnlineType() == IESSDK.ONLINE_TYPE_NONE) {
            IESSDK.requestInodeLogin();
        }
        
        if(IESSDK.getOnlineType() == IESSDK.ONLINE_TYPE_VPN) {
            Endpoint endpoint = NetConfig.getEndpoint();
            // The local address and port bind the gateway socket, not the final target.
            socket = (SSLSocket)TrustAllSslSocketFactory.getInstance().createSocket(endpoint.getHost(), endpoint.getPort(), localAddr, localPort);

            // The target is named to the gateway right away; if that fails the socket just opened
            // is closed and the IESException propagates.
            handshakeResolvedOrClose(address, port);
            return;
        }

        socket = new Socket(address, port, localAddr, localPort);
    }

    /**
     * 普通socket实现
     * @param address
     * @param port
     * @throws IESException 当IES目前未初始化或者握手失败，则抛出该异常。
     * @throws IOException 当发生IO错误，例如创建内部socket的时候将会抛出该异常
     * @see java.net.Socket#Socket(String, int)
     */
    public IESTcpSocket(String address, int port) throws IESException, IOException {
        if(!IESSDK.isIesInit()) {
            throw new IESException(51);
        }
        if(IESSDK.getOnlineType() == IESSDK.ONLINE_TYPE_NONE) {
            IESSDK.requestInodeLogin();
        }
        
        if(IESSDK.getOnlineType() == IESSDK.ONLINE_TYPE_VPN) {
            Endpoint endpoint = NetConfig.getEndpoint();
            socket = (SSLSocket)TrustAllSslSocketFactory.getInstance().createSocket(endpoint.getHost(), endpoint.getPort());
            handshakeResolvedOrClose(address, port);
            return;
        }

        socket = new Socket(address, port);
    }

    /**
     * 内部使用接口
     * @param port
     * @throws com.dravaria.link.IESException
     * @throws java.io.IOException
     */
    IESTcpSocket(int port) throws IESException, IOException {
        if(!IESSDK.isIesInit()) {
            throw new IESException(51);
        }
        if(IESSDK.getOnlineType() == IESSDK.ONLINE_TYPE_NONE) {
            IESSDK.requestInodeLogin();
        }
        
        // Unlike the public constructors, this one skips the VPN-mode check and always connects to
        // the gateway endpoint.
        Endpoint endpoint = NetConfig.getEndpoint();
        socket = (SSLSocket)TrustAllSslSocketFactory.getInstance().createSocket(endpoint.getHost(), endpoint.getPort());
        boolean connected = false;
        try {
            // 10000 ms bounds each read while waiting for the handshake response, and stays set
            // afterwards unless the caller changes it.
            socket.setSoTimeout(10000);
            ((SSLSocket) socket).setUseClientMode(true);

            // The target host comes from the stored param and the port from the argument; with no
            // stored address no handshake is sent and the object is left connected only to the
            // gateway.
            String addr = NetConfig.getParam(IESSDK.getContext(), "param_emo_tcp_addr");
            if(addr != null) {
                // Unlike handshakeResolved, the stored address is sent as is, without going
                // through NetConfig.resolveAddress.
                handshake(endpoint.getResourceId(), addr, port);
            }
            connected = true;
        } finally {
            // The flag turns true only after every step succeeds, so any exception closes the
            // gateway socket before propagating.
            if(!connected) closeQuietly();
        }
    }

    /**
     * @see java.net.Socket#setKeepAlive(boolean)
     */
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        socket.setKeepAlive(keepAlive);
    }

    /**
     * @see java.net.Socket#setSendBufferSize(int)
     */
    public synchronized void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    /**
     * @see java.net.Socket#setSoTimeout(int)
     */
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    /**
     * @see java.net.Socket#bind(SocketAddress)
     */
    public void bind(SocketAddress localAddr) throws IOException {
        socket.bind(localAddr);
    }

    /**
     * @see java.net.Socket#connect(SocketAddress)
     */
    public void connect(InetSocketAddress remoteAddr) throws IESException, IOException {
        // A timeout of 0 means Socket.connect waits without limit.
        connect(remoteAddr, 0);
    }

    /**
     * @see java.net.Socket#connect(SocketAddress, int)
     */
    public void connect(InetSocketAddress remoteAddr, int connectTimeout) throws IESException, IOException {
        // In VPN mode the socket already reaches the gateway, so connect only performs the
        // handshake for remoteAddr, ignores connectTimeout, and leaves the socket open if the
        // handshake fails.
        if(IESSDK.getOnlineType() == IESSDK.ONLINE_TYPE_VPN) {
            handshakeResolved(remoteAddr.getHostName(), remoteAddr.getPort());
            return;
        }

        socket.connect(remoteAddr, connectTimeout);
    }

    /**
     * @see java.net.Socket#close()
     */
    public synchronized void close() throws IOException {
        socket.close();
    }

    /**
     * @see java.net.Socket#getInputStream()
     */
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    /**
     * @see java.net.Socket#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    /**
     * Sets the handshake read timeout and client mode, then either sends host directly when the
     * endpoint carries a resource id, or first maps host through NetConfig.resolveAddress and
     * hands the result to handshake.
     */
    private void handshakeResolved(String host, int port) throws IESException, SocketException {
        socket.setSoTimeout(10000);
        ((SSLSocket) socket).setUseClientMode(true);

        Endpoint endpoint = NetConfig.getEndpoint();
        if(endpoint.hasResourceId()) {
            String resId = endpoint.getResourceId();

            ErrorLog.logInfo("start handshake");
            byte[] sendBytes = buildHandshakeRequest(resId, host, port);
            ErrorLog.logInfo(new String(sendBytes));

            // The catch-all below also catches the IESException(1) thrown inside this block, so a
            // read timeout ends as code 2 and every other failure as code 1.
            try {
                // send handshake request to server
                if(!sendData(sendBytes)) {
                    ErrorLog.logInfo("sendData handshake failed." + resId + " remoteIp=" + host + " remoteport=" + port);

                    throw new IESException(1);
                } else {
                    ErrorLog.logInfo("sendData handshake success." + resId + " remoteIp=" + host + " remoteport=" + port);
                }

                // receive handshake response from server
                byte[] response = readResponse();
                if(response == null || response.length == 0) {
                    ErrorLog.logInfo("handshake response is null.");

                    throw new IESException(1);
                }

                // check the response
                checkHandshakeResponse(response);
            } catch(SocketTimeoutException ste) {
                ErrorLog.logException(ste);
                throw new IESException(2);
            } catch(Exception e) {
                ErrorLog.logException(e);
                throw new IESException(1);
            }
        } else {
            //需要将host解析成远端VPN网关上可以访问的目的地址
            String resolvedHost = NetConfig.resolveAddress(host, port);
            // A null or empty resolution fails with 9002 before anything is sent to the gateway.
            if (TextUtils.isEmpty(resolvedHost)) throw new IESException(9002);
            handshake(endpoint.getResourceId(), resolvedHost, port);
        }
    }

    /**
     * Same send, read and check sequence as handshakeResolved, with the same mapping of a timeout
     * to code 2 and all else to code 1, but the timeout is not logged here.
     */
    private void handshake(String resId, String host, int port) throws IESException {
        ErrorLog.logInfo("start handshake");
        byte[] sendBytes = buildHandshakeRequest(resId, host, port);
        ErrorLog.logInfo(new String(sendBytes));
        
        try {
            // send handshake request to server
            if(!sendData(sendBytes)) {
                ErrorLog.logInfo("sendData handshake failed." + resId + " resourceid" + host + " resourceport" + port);

                throw new IESException(1);
            } else {
                ErrorLog.logInfo("sendData handshake success." + resId + " resourceid=" + host + " resourceport=" + port);
            }
            
            // receive handshake response from server
            byte[] response = readResponse();
            if(response == null || response.length == 0) {
                ErrorLog.logInfo("handshake response is null.");

                throw new IESException(1);
            }
            
            // check the response
            checkHandshakeResponse(response);
        } catch(SocketTimeoutException ste) {
            throw new IESException(2);
        } catch(Exception e) {
            ErrorLog.logException(e);
            throw new IESException(1);
        }
    }

    private byte[] buildHandshakeRequest(String resId, String host, int port) {
        StringBuilder builder = new StringBuilder();
        builder.append("TCP_RELAY / HTTP/1.1\r\n");
        builder.append("Cookie:" + resId + "\r\n");
        builder.append("SSLVPN-SERVER:");
        builder.append(host);
        builder.append('/');
        builder.append(port);
        builder.append("\r\n");
        builder.append("Host: " + NetConfig.getEndpoint().getHost() + "\r\n");
        builder.append("User-Agent: SSLVPN-Client/7.0\r\n\r\n");

        ErrorLog.logInfo(builder.toString());
        return builder.toString().getBytes();
    }

    /**
     * Reads the three bytes at offsets 9 to 11, where the code sits in a line such as "HTTP/1.1
     * 200 OK"; a response shorter than 12 bytes makes the String constructor throw, and that, like
     * any code other than 200, ends as IESException(1), so the method never returns false.
     */
    private static boolean checkHandshakeResponse(byte[] response) throws IESException {
        String str = new String(response);
        ErrorLog.logInfo(str);

        ErrorLog.logInfo(str);

        // the response like   HTTP/1.1 200 OK
        try {
            String status = new String(response, 9, 3);    // status string
            if(!status.equals("200")) {
                ErrorLog.logInfo("handshake failed.code = " + status);

                throw new IESException(1);
            }

            ErrorLog.logInfo("handshake success");

            return true;
        } catch(Exception e) {
            ErrorLog.logException(e);

            throw new IESException(1);
        }
    }

    /**
     * Returns false instead of throwing for a null stream, empty data or a failed write, though
     * getOutputStream itself can still throw.
     */
    private boolean sendData(byte[] data) throws IOException {
        OutputStream outputStream = socket.getOutputStream();
        if(outputStream == null) {
            ErrorLog.logError("invalid output stream");

            return false;
        }

        if(data.length == 0) {
            ErrorLog.logError("send data length is 0");

            return false;
        }

        try {
            outputStream.write(data);    // send handshake string
            outputStream.flush();
        } catch(IOException ioe) {
            ErrorLog.logError("sendData:IOException happen");

            return false;
        }

        return true;
    }

    /**
     * Reads one byte at a time so nothing past the header terminator is taken from the stream;
     * returns the bytes before "\r\n\r\n" or "\r\n\0", or all bytes read if the stream ends first,
     * and null when there are none.
     */
    private byte[] readResponse() throws IOException {
        InputStream inputStream = socket.getInputStream();
        if(inputStream == null) return new byte[0];

        byte[] recvBuffer = new byte[1024];
        int recvLength = 0;
        int b;
        while((b = inputStream.read()) != -1) {
            // The buffer starts at 1024 bytes and doubles when full, so the 1025th byte grows it
            // to 2048.
            if(recvLength == recvBuffer.length) recvBuffer = Arrays.copyOf(recvBuffer, recvBuffer.length * 2);
            recvBuffer[recvLength++] = (byte) b;

            // 分别检测\r\n\r\n 和\r\n\0情况
            if(recvLength >= 4 && recvBuffer[recvLength - 4] == '\r' && recvBuffer[recvLength - 3] == '\n' && recvBuffer[recvLength - 2] == '\r' && recvBuffer[recvLength - 1] == '\n') {
                return appendBytes(recvBuffer, null, recvLength - 4);
            }
            if(recvLength >= 3 && recvBuffer[recvLength - 3] == '\r' && recvBuffer[recvLength - 2] == '\n' && recvBuffer[recvLength - 1] == 0) {
                return appendBytes(recvBuffer, null, recvLength - 3);
            }
        }

        return appendBytes(recvBuffer, null, recvLength);
    }

    /** A constructor's handshake: a failure closes the socket it has just opened. */
    private void handshakeResolvedOrClose(String host, int port) throws IESException, SocketException {
        boolean connected = false;
        try {
            handshakeResolved(host, port);
            connected = true;
        } finally {
            if(!connected) closeQuietly();
        }
    }

    /**
     * Close errors are ignored so the exception that caused the close is the one the caller sees.
     */
    private void closeQuietly() {
        try {
            socket.close();
        } catch(IOException ignored) {
        }
    }

    /**
     * Copies the first count bytes of buff, placed after data when data is given; a count of zero
     * or less returns data unchanged, which may be null.
     */
    private static byte[] appendBytes(byte[] buff, byte[] data, int count) {
        if(buff == null || count <= 0) return data;

        byte[] newData;
        if(data == null) {
            newData = new byte[count];
            System.arraycopy(buff, 0, newData, 0, count);
        } else {
            newData = new byte[data.length + count];
            System.arraycopy(data, 0, newData, 0, data.length);
            System.arraycopy(buff, 0, newData, data.length, count);
        }

        return newData;
    }
}
