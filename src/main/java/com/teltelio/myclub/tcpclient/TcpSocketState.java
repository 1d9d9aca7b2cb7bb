package com.teltelio.myclub.tcpclient;

/**
 * OnReadData gets one whole frame, or the leftover bytes when receiving stops.
 */
public interface TcpSocketState {
    /**
     * 连接断开
     *
     */
    void OnDisconnect();

    /**
     * 接收到数据
     *
     * @param data data
     * @param size size
     */
    void OnReadData(byte[] data, int size);

    void OnRecvData();

}
