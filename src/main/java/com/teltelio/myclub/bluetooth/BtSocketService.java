package com.teltelio.myclub.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltelio.android.map.R;
import com.teltelio.myclub.tcpclient.CommandParse;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tcpclient.SocketManager;
import com.teltelio.myclub.tcpclient.TcpSocketState;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth server socket that receives command packages and hands them to the TCP socket state.
 */
public class BtSocketService implements CommandUtils {

	/**
	 * Log tag shared by the server socket and the reader thread.
	 */
	private final static String TAG = "BtSocketService";
	private static final boolean DBG = true;
	
	/**
	 * The accept thread listens on this UUID, so the remote side must connect using the same
	 * value.
	 */
	private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String NAME_SECURE = "BtSocketService";
	private static BtSocketService mBtService = null;
	
	private AcceptThread mAcceptThread;
	private ConnectedThread mTcpCommThread;
	private final Handler mHandler;

	private BluetoothSocket mSocket = null;
	
	private InputStream mReader = null;
	
	private TcpSocketState mTcpState = null;
	private boolean mTcpThreadStop = true;
	
    private byte[] m_recvBuf 		= null; /* Buffer for the received data	*/
    private int m_iRecvPos = 0;
	private static final int SLEEP_TIME = 60;
	
	private BluetoothAdapter mAdapter = null;

	private Context mContext = null;
	
    /**
     * Constructor.
     */
    public BtSocketService(Context context, Handler handler) {
    	mContext = context;
    	mHandler = handler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    public void setTcpSocketState(TcpSocketState tcpState) {
    	mTcpState = tcpState;
    }
    
    public static void setInstance(BtSocketService value) {
    	mBtService = value;
    }
    
    public static BtSocketService get() {
    	return mBtService;
    }
    
    /**
     * Start the Bluetooth worker.
     */
    public void startWorker() {
    	// Restarting closes any previous reader and socket first. stopWorker also clears the
    	// shared instance, so get() returns null after this call until setInstance is called
    	// again.
    	stopWorker();
    	
		m_iRecvPos 		= 0;
		// handlePackage rejects any package longer than this buffer, so it never leaves the buffer
		// completely full.
		m_recvBuf 		= new byte[4096];
		Arrays.fill(m_recvBuf, (byte) 0);
    	
    	if (mAcceptThread == null) {
    		mAcceptThread = new AcceptThread();
    		mAcceptThread.start();
    	}
    	
    	if (SocketManager.get() == null) {
    		SocketManager.initInstance(mContext);
    	}
    	
    	// mTcpState must be set before packages arrive, or complete packages are parsed but not
    	// passed on.
    	setTcpSocketState(SocketManager.get());
    }
    
    /**
     * Stop the Bluetooth worker.
     */
    public void stopWorker() {
    	mBtService = null;
    	// Setting the stop flag first makes the reader loop exit at its next check. Closing the
    	// stream and socket below ends a read that is blocked.
    	mTcpThreadStop = true;
    	
    	if (mTcpCommThread != null && mTcpCommThread.isAlive()) {
    		mTcpCommThread.cancel();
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
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	if (mAcceptThread != null) {
    		mAcceptThread.cancel();
    		mAcceptThread = null;
    	}
    }
    
	/**
	 * A package is a 6-byte header, then datalen bytes, then 2 trailing bytes. Several packages,
	 * or part of one, may be buffered at once.
	 */
	private void handlePackage(int iRecvLen) {
		if (DBG) Log.v(TAG, "TcpSocketClient::handlePackage()");

		m_iRecvPos += iRecvLen;

		int iMinLen = 8;
		short datalen;
		int iTotalLen;
		while (m_iRecvPos >= iMinLen) {
			// The data length is stored big-endian in bytes 4 and 5 of the header
			byte[] szdatalen = {m_recvBuf[4], m_recvBuf[5]};
			// The short cast keeps only the low 16 bits, so a field of 0x8000 or more becomes
			// negative. The total then falls below 8 and the buffer is dropped.
			datalen = (short) (int)CommandParse.decodeBigEndian(szdatalen, 0, 2);
			// For example, datalen 16 gives 16 + 6 + 2 = 24 bytes.
			iTotalLen = datalen + 6 + 2;
			
			if (DBG) Log.v(TAG, "datalen : " + (int) datalen + 
					", iTotalLen: " + iTotalLen + ", m_iRecvPos: " + m_iRecvPos);

			if (iTotalLen < iMinLen || iTotalLen > m_recvBuf.length) {
				// The header announces a package that cannot fit the receive buffer; drop the buffered data
				if (DBG) Log.e(TAG, "invalid package length: " + iTotalLen);
				m_iRecvPos = 0;
				break;
			}

			// The package is still incomplete, so the bytes stay buffered until the next read adds
			// to them.
			if (iTotalLen > m_iRecvPos) {
				break;
			}

			if (mTcpState != null) {
				mTcpState.OnReadData(m_recvBuf, iTotalLen);
			}

			// Shift the rest to the front so the next header always starts at offset 0.
			m_iRecvPos -= iTotalLen;
			for (int i = 0; i < m_iRecvPos; i++) {
				m_recvBuf[i] = m_recvBuf[iTotalLen + i];
			}
		}
	}

	/**
	 * The value goes to Thread.sleep, so it is in milliseconds. SLEEP_TIME makes each read loop
	 * pause 60 ms.
	 */
	private void sleepTime(int second) {
		try {
			// An interrupt is ignored here. The caller's loop then checks the stop flag.
			Thread.sleep(second);
		} catch (InterruptedException e) {
		}
	}
	
    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     * @param socket  The BluetoothSocket on which the connection was made
     * @param device  The BluetoothDevice that has been connected
     */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Only one reader may fill the shared receive buffer, so any earlier connection is closed
        // first.
        if (mTcpCommThread != null)  {
        	mTcpCommThread.cancel(); 
        	mTcpCommThread = null;
        }

        mTcpCommThread = new ConnectedThread(socket);
        // This is cleared before start(), or run() would exit at its first check.
        mTcpThreadStop = false;
        mTcpCommThread.start(); 
        
        // Send the name of the connected device back to the UI Activity
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bluetooth_is_connected", true);
        msg.setData(bundle);
        msg.obj = device.getName();
		mHandler.sendMessage(msg);
    }
	
    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {
        // This uses the same message code as connected() but has no "bluetooth_is_connected" flag,
        // which lets the handler tell the two apart.
        Message msg = mHandler.obtainMessage(5);
        msg.obj = mContext.getString(R.string.bt_lost_connect);
        mHandler.sendMessage(msg);
        
        // Start the service over to restart listening mode
        BtSocketService.this.startWorker();
    }
	
    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until the server socket fails
     * (or until cancelled).
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;

            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(
                		NAME_SECURE, BT_UUID);
            } catch (IOException e) { }
            // This stays null if listening failed, and cancel() allows for that.
            mmServerSocket = tmp;
        }

        public void run() {
            BluetoothSocket socket = null;

            if (mmServerSocket == null) {
                return;
            }

            // Listen to the server socket
            while (true) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    cancel();
                    break;
                }

                // If a connection was accepted
                if (socket != null) {
                    // Each accepted socket replaces the current connection, and the thread goes
                    // back to accepting.
                    BtSocketService.this.connected(socket, socket.getRemoteDevice());
                }
            }
        }

        public void cancel() {
            try {
            	if (mmServerSocket != null) {
            		mmServerSocket.close();
            	}
            } catch (IOException e) {
            }
        }
    }
	
	/**
	 * This thread runs during a connection with a remote device.
	 * It handles all incoming transmissions.
	 */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
 
        public ConnectedThread(BluetoothSocket socket) {
        	mmSocket = socket; 
            InputStream tmpIn = null; 
                
          	// Get the BluetoothSocket input stream
            try {
                tmpIn = socket.getInputStream();
             }
             catch (IOException e) {
            	 if (DBG) Log.e(TAG, "temp sockets not created", e);
             }
             // This sets the outer reader, so stopWorker() closes the stream of the current
             // connection.
             mReader = tmpIn; 
             mmInStream = tmpIn;
         }

        public void run() {
     		boolean lost = false;
     		while (true) {
     			sleepTime(SLEEP_TIME);
     			
     			if (mTcpThreadStop || mmInStream == null) {
     				break;
     			}
     			
     			int recvLen = 0;
     			try {
     				// Reads only into the free tail of the buffer, after any partial package kept
     				// from earlier reads.
     				recvLen = mmInStream.read(m_recvBuf, 
     						m_iRecvPos, 4096 - m_iRecvPos);

     				for (int i = 0; i < m_recvBuf.length; i++) {
     					Log.v(TAG, "m_recvBuf [" + i + "] : " + m_recvBuf[i]);
     				}
     				
     				// A negative count means end of stream, which ends the connection loop.
     				if (recvLen < 0) {
     					lost = true;
     					break;
     				} else {
     					handlePackage(recvLen);
     				}
     			} catch (IOException e) {
     				e.printStackTrace();
     				lost = true;
     				break;
     			}
     			
     			if (m_iRecvPos < 0) {
     				m_iRecvPos = 0;
     			}
     		}
     			
     		// A replaced connection leaves the shared buffer to the current one.
     		if (mTcpCommThread != this) {
     			return;
     		}
     			
     		// Send remaining packages
     		if (m_iRecvPos != 0 && mTcpState != null) {
     			mTcpState.OnReadData(m_recvBuf, m_iRecvPos);
     		}
     			
     		// Clears the buffer so a later connection starts empty.
     		m_iRecvPos = 0;
     		Arrays.fill(m_recvBuf, (byte) 0);
     		
     		if (lost && !mTcpThreadStop) {
     			cancel();
     			connectionLost();
     		}
    	}
          
        public void cancel() {
            try {
            	if (mmSocket != null) {
            		mmSocket.close();
            	}
            } catch (IOException e) { 
           	 if (DBG) Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
