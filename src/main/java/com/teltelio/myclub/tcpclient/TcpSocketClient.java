/*
 * Keeps one TCP connection to a server, writes outgoing bytes to it in chunks of at most 1024
 * bytes, and runs a background thread that reads incoming bytes into a 4096-byte buffer. That
 * thread cuts the bytes into length-prefixed packets and hands each one to the TcpSocketState
 * listener. Callers set the listener, call openConnect to create an unconnected socket, then call
 * connect to reach the server and start the reader thread. disConnect closes the streams and
 * socket, stops the thread and clears the listener, so a listener must be set again before each
 * new connection. Failures return false and leave a message in the error code field.
 */
package com.teltelio.myclub.tcpclient;

import android.content.Context;
import android.text.TextUtils;

import com.teltelio.android.map.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class TcpSocketClient implements CommandUtils {
    private static final int SLEEP_TIME = 60;
    private static final int SLEEP_TIME_100 = 100;
    private Context mContext = null;
    private Socket mSocket = null;
    private InputStream mReader = null;
    private OutputStream mWriter = null;//OutputStream
    private TcpSocketState mTcpState = null;
    /**
     * True only while connect is resolving the host and connecting; isConnecting reports it.
     */
    private boolean mTcpConnecting = false;
    /**
     * Starts true and is cleared only by a successful connect; disConnect sets it again, which
     * makes the reader loop exit.
     */
    private boolean mTcpThreadStop = true;
    private Thread mTcpCommThread = null;

    private static final int MAX_SEND_LEN = 1024;

    private String m_errorCode;// 回调的错误信息

    /**
     * Number of bytes held in the receive buffer that do not yet make a whole packet; each read
     * appends at this offset.
     */
    private int m_iRecvPos;// 缓冲区当前位置
    /**
     * Number of bytes waiting in the send buffer; sendBuf counts it back down to zero.
     */
    private int m_iSendPos;

    private byte m_recvBuf[] = null;// 通讯接收的缓冲区
    private byte m_sendBuf[] = null;// 通讯发送的缓冲区

    public TcpSocketClient(Context ctx) {
        mContext = ctx;
        init();
    }

    public String getErrorCode() {
        return m_errorCode;
    }

    public void setErrorCode(String m_ErrorCode) {
        this.m_errorCode = m_ErrorCode;
    }

    public void setTcpSocketState(TcpSocketState tcpState) {
        mTcpState = tcpState;
    }

    /**
     * Gives false once disConnect has cleared the socket, and also for the fresh socket made by
     * openConnect until connect succeeds.
     */
    public boolean isContected() {
        if (mSocket == null)
            return false;
        return mSocket.isConnected();
    }

    /**
     * True only between the start of connect and its success or failure.
     */
    public synchronized boolean isConnecting() {
        if (mSocket == null)
            return false;
        return mTcpConnecting;
    }

    /**
     * Sending needs both a connected socket and the output stream taken by connect.
     */
    public boolean isWriteData() {
        return (isContected() && (mWriter != null));
    }

    /**
     * Both buffers are 4096 bytes. appendToSendBuffer and the receive loop also use the literal 4096, so
     * all three must change together.
     */
    private void init() {
        m_iRecvPos = 0;
        m_iSendPos = 0;

        m_recvBuf = new byte[4096];
        m_sendBuf = new byte[4096];

        Arrays.fill(m_recvBuf, (byte) 0);
        Arrays.fill(m_sendBuf, (byte) 0);
    }

    private void unInit() {
        m_recvBuf = null;
        m_sendBuf = null;

        disConnect();
    }

    /**
     * A live connection is torn down first, which fires OnDisconnect and drops the listener,
     * followed by a 100 ms wait; a socket that never connected is just closed. The new socket gets
     * a 180-second read timeout, so a read that waits longer raises SocketTimeoutException in the
     * reader loop.
     */
    public boolean openConnect() {
        if (isContected() == true) {
            disConnect();
            sleepTime(SLEEP_TIME_100);
        } else if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            mSocket = new Socket();
            mSocket.setSoTimeout(180000);
            return true;
        } catch (SocketException e) {
            m_errorCode = e.getMessage();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The listener is notified before it is cleared. Setting the stop flag and interrupting the
     * thread let the reader loop leave, and closing the streams and socket ends a read that is
     * blocked.
     */
    public void disConnect() {
        if (mTcpState != null) {
            mTcpState.OnDisconnect();
        }
        mTcpConnecting = false;
        mTcpThreadStop = true;
        if (mTcpCommThread != null && mTcpCommThread.isAlive()) {
            mTcpCommThread.interrupt();
        }
        try {
            if (mReader != null) {
                mReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (mWriter != null) {
                mWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mTcpCommThread = null;
        mTcpState = null;
        mReader = null;
        mWriter = null;
        mSocket = null;
    }

    /**
     * Needs the socket made by openConnect; an empty host, a port of 0 or below, or no socket
     * returns false at once. The connect itself waits up to 180 seconds.
     */
    public boolean connect(String pszServerIp, int iServerPort) {

        if (TextUtils.isEmpty(pszServerIp) || iServerPort <= 0 || mSocket == null) {
            return false;
        }
        try {
            mTcpConnecting = true;
            InetAddress address = InetAddress.getByName(pszServerIp);
            SocketAddress addr = new InetSocketAddress(address, iServerPort);
            mSocket.connect(addr, 180000);

            mReader = mSocket.getInputStream();
            mWriter = mSocket.getOutputStream();

            // The streams are taken before the thread starts, because the reader loop stops as
            // soon as it finds no input stream.
            mTcpCommThread = new Thread(mCommuncationThread);
            mTcpConnecting = false;
            // The stop flag must be cleared before start, or the first pass of the loop would
            // exit.
            mTcpThreadStop = false;

            mTcpCommThread.start();

            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            if (mContext != null) {
                // An unknown host records a localized message instead of the exception text.
                m_errorCode = mContext.getString(R.string.call_unknown_host);
            }
        } catch (IllegalArgumentException e) {
            m_errorCode = e.getMessage();
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            m_errorCode = e.getMessage();
            e.printStackTrace();
        }
        mTcpConnecting = false;
        return false;
    }

    /**
     * Writes dwBufLen bytes from buf in chunks, so 2500 bytes go out as 1024, 1024 and 452. If,
     * after a chunk, the socket reports not connected while a listener is set, the connection is
     * torn down and false is returned. A length of 0 or less writes nothing and only flushes.
     */
    public boolean sendData(byte[] buf, int dwBufLen) {

        if (!isWriteData()) {
            return false;
        }

        int nSendPos = 0;
        int nTotalBytes = dwBufLen;
        try {
            while (nTotalBytes > 0) {

                int nSendBytes = MAX_SEND_LEN;

                if (nTotalBytes < MAX_SEND_LEN) {
                    nSendBytes = nTotalBytes;
                }
                mWriter.write(buf, nSendPos, nSendBytes);
                if (!isContected() && mTcpState != null) {
                    disConnect();
                    return false;
                }
                nSendPos += nSendBytes;
                nTotalBytes -= nSendBytes;

            }
            mWriter.flush();
            return true;
        } catch (IOException e) {
            m_errorCode = e.getMessage();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends to the 4096-byte send buffer, then writes the buffer out with sendBuf. A chunk that
     * would overflow is refused whole, so 4000 buffered bytes plus 200 new ones returns false.
     */
    public boolean appendToSendBuffer(byte[] buf, int dwBufLen) {

        if (!isWriteData()) {
            return false;
        }

        if (m_iSendPos + dwBufLen > 4096) {
            return false;
        }
        for (int i = 0; i < dwBufLen; i++) {
            m_sendBuf[m_iSendPos + i] = buf[i];
        }
        m_iSendPos += dwBufLen;

        // Each successful append is sent straight away, so the buffer normally holds only the
        // bytes of the current call.
        return sendBuf();
    }

    /**
     * Empties the buffer filled by appendToSendBuffer in 1024-byte chunks. m_iSendPos reaches 0 once
     * everything is written.
     */
    private boolean sendBuf() {
        if (!isWriteData()) {
            return false;
        }
        int nSendPos = 0;
        try {
            while (m_iSendPos > 0) {

                int nSendBytes = MAX_SEND_LEN;

                if (m_iSendPos < MAX_SEND_LEN) {
                    nSendBytes = m_iSendPos;
                }

                // nSendPos walks forward from the start of the buffer while m_iSendPos counts down
                // what is left, so 1500 waiting bytes go out as 1024 at offset 0 and then 476 at
                // offset 1024.
                mWriter.write(m_sendBuf, nSendPos, nSendBytes);
                if (!isContected() && mTcpState != null) {
                    disConnect();
                }

                nSendPos += nSendBytes;
                m_iSendPos -= nSendBytes;

            }
            mWriter.flush();
            return true;
        } catch (IOException e) {
            m_errorCode = e.getMessage();
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Chunked write to a stream the caller supplies, apart from this client's socket; on failure
     * it only prints the trace and leaves the error code unchanged.
     */
    public boolean sendData(OutputStream write, byte[] buf, int dwBufLen) {
        if (write == null) {
            return false;
        }
        int nSendPos = 0;
        int nTotalBytes = dwBufLen;
        try {
            while (nTotalBytes > 0) {

                int nSendBytes = MAX_SEND_LEN;

                if (nTotalBytes < MAX_SEND_LEN) {
                    nSendBytes = nTotalBytes;
                }
                write.write(buf, nSendPos, nSendBytes);
                nSendPos += nSendBytes;
                nTotalBytes -= nSendBytes;

            }
            write.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the newly read bytes to the buffered count, then takes whole packets off the front. A
     * packet is 8 bytes plus the body length read from bytes 4 and 5, so a length of 20 means 28
     * bytes. With 30 bytes buffered, 28 are delivered and the last 2 move to the front to start
     * the next packet.
     */
    private void handlePackage(int iRecvLen) {

        m_iRecvPos += iRecvLen;
        int iMinLen = 8;
        while (m_iRecvPos >= iMinLen) {
            byte[] szdatalen = new byte[2];
            szdatalen[0] = m_recvBuf[4];
            szdatalen[1] = m_recvBuf[5];
            short datalen = (short) CommandParse.decodeBigEndian(szdatalen, 0, 2);
            int iTotalLen = datalen + 6 + 2;
            // A total under 8 or larger than the buffer cannot fit, so every buffered byte is
            // dropped and reading starts again from empty; a decoded length of 32768 or more turns
            // negative through the short cast and ends here.
            if (iTotalLen < iMinLen || iTotalLen > m_recvBuf.length) {
                m_iRecvPos = 0;
                break;
            }
            // A partial packet stays buffered until a later read completes it.
            if (iTotalLen > m_iRecvPos) {
                break;
            }
            if (mTcpState != null) {
                // The listener gets the shared buffer with the packet at its start and has to copy
                // what it keeps, since the bytes are shifted right after.
                mTcpState.OnReadData(m_recvBuf, iTotalLen);
            }
            m_iRecvPos -= iTotalLen;
            for (int i = 0; i < m_iRecvPos; i++) {
                m_recvBuf[i] = m_recvBuf[iTotalLen + i];
            }
        }
    }

    /**
     * Waits the given number of milliseconds; an interrupt, such as the one sent by disConnect,
     * ends the wait early without raising.
     */
    private void sleepTime(int second) {
        try {
            Thread.sleep(second);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Reader loop run on the thread started by connect. Each pass sleeps 60 ms, then stops if the
     * socket is gone, the stop flag is set or there is no input stream; otherwise it reads into
     * the free end of the receive buffer and passes the count to handlePackage.
     */
    public Runnable mCommuncationThread = new Runnable() {

        @Override
        public void run() {
            /**
             * 以下属接收数据包
             */
            while (true) {
                sleepTime(SLEEP_TIME);
                // The stream is copied to a local because disConnect on another thread can null
                // the field at any moment.
                InputStream reader = mReader;
                if (!isContected() || mTcpThreadStop || reader == null) {
                    break;
                }
                try {
                    int recvLen = reader.read(m_recvBuf, m_iRecvPos, 4096
                            - m_iRecvPos);
                    // End of stream means the server closed the connection.
                    if (recvLen < 0) {
                        disConnect();
                        break;
                    }
                    handlePackage(recvLen);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mContext != null) {
                        m_errorCode = mContext
                                .getString(R.string.call_network_disconnect);
                    } else {
                        m_errorCode = e.getMessage();
                    }
                    // A read timeout while the loop is still meant to run is not fatal, so the
                    // loop reads again. Any other error on a running loop, or a lost socket while
                    // a listener is set, tears the connection down.
                    if ((!isContected() && mTcpState != null)
                            || (!mTcpThreadStop && !(e instanceof SocketTimeoutException))) {
                        disConnect();
                    }
                }
                if (m_iRecvPos < 0) {
                    m_iRecvPos = 0;
                }
            }
            // Leftover bytes of an incomplete packet are passed on only if a listener is still
            // set; a loop ended by disConnect has already cleared it.
            if (m_iRecvPos != 0 && mTcpState != null) {
                mTcpState.OnReadData(m_recvBuf, m_iRecvPos);
            }
            // The count and buffer are emptied so the next connection's reader starts clean.
            m_iRecvPos = 0;
            Arrays.fill(m_recvBuf, (byte) 0);
        }
    };

}
