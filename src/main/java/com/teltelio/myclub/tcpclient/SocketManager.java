/*
 * Keeps one process-wide client for a binary command protocol over TCP. It opens the main server
 * connection on a worker thread, asks the server to authenticate the terminal, keeps the link
 * alive with periodic heartbeats, and turns each incoming packet into field updates plus
 * SocketManagerCallback events. Outgoing requests are packed by PndCommandAssemble, stamped with
 * the device id, and written through TcpSocketClient; most of them return false while the link is
 * down. Incoming bytes arrive through the TcpSocketState hooks, go to parseMessage, and are
 * decoded by PndCommandParse according to their command word. initInstance must run before get
 * returns anything; startMainConnect connects and then sends the auth request, and only an
 * accepted auth reply starts the heartbeat thread.
 */
package com.teltelio.myclub.tcpclient;

import android.content.Context;
import android.text.TextUtils;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupBaseInfoParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.MessagesParcel;
import com.teltelio.myclub.parcel.QueryCondParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tools.MyClubUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Singleton that owns the main TcpSocketClient and three kinds of worker thread: connect, auth
 * watchdog and heartbeat. It registers itself as the client's TcpSocketState listener. Shared
 * session fields such as m_szDeviceId, m_strUserId and m_UserStatusList are inherited rather than
 * declared here.
 */
public class SocketManager extends SocketBaseManager implements TcpSocketState, CommandUtils 
{
	/**
	 * Stays null until initInstance runs and becomes null again after unInitInstance, so callers
	 * of get must handle null, as mConnectMainServerRunable does.
	 */
	private static SocketManager mThis = null;
	public static SocketManager get() 
	{
		return mThis;
	}   

	/**
	 * Only the first call creates the instance; later calls keep the first context. The context is
	 * stored before init because init passes it to TcpSocketClient and to the device-id lookup.
	 */
	public static void initInstance(Context context) 
	{
		if (mThis == null) 
		{
			mThis = new SocketManager();
			mThis.mContext = context;
			mThis.init();
		}
	}

	/**
	 * Marks the exit as caller-initiated before tearing down, then clears the instance even when
	 * it was already null, so a later initInstance builds a fresh one.
	 */
	public static void unInitInstance() 
	{
		if (mThis != null) 
		{
			mThis.m_bInitiativeExit = true;
			mThis.unInit();
		}
		mThis = null;
	}

	private Context 			mContext = null;
	/**
	 * Receiver of parsed events. parseMessage checks it for null before every dispatch, so packets
	 * that arrive with no callback set still update the stored fields.
	 */
	private SocketManagerCallback 	mCallback = null;
	
	/**
	 * Main connection. stopMainConnect nulls it, and startMainConnect builds a replacement on the
	 * next attempt.
	 */
	private TcpSocketClient 	mMainTcpClient = null;
	/**
	 * Runs mConnectMainServerRunable. That thread only opens the socket and sends the auth
	 * request, then ends.
	 */
	private Thread  			mMainTcpThread = null;
	
	/**
	 * Monitor the heartbeat thread sleeps on. keepAliveNotifyAll wakes it early, so a stop does
	 * not have to wait out the 100-second period.
	 */
	private Object              mKeepAliveLock = new Object();
	/**
	 * Loop flag for mKeepAliveRunnable. stopKeepAlive sets it true, and startKeepAlive sets it
	 * false just before creating a new thread.
	 */
	private boolean				mIsKeepAliveStop = false;
	private Thread				mKeepAliveThread = null;
	
	/**
	 * Monitor and flag for the auth watchdog, used the same way as the heartbeat pair but with a
	 * 60-second wait.
	 */
	private Object              mAuthVerifyLock = new Object();
	private boolean				mIsAuthVerifyStop = false;
	private Thread				mAuthVerifyThread = null;
	
	private int  m_iAuthVerify = 0; // 0 初始值， 1 验证不通过， 2 验证通过
	
	/**
	 * Count of heartbeats sent successfully since the last stopKeepAlive. It is static, so it is
	 * not tied to one instance.
	 */
	private static int m_iKeepAliveCount = 0;
	/**
	 * Heartbeat periods that ended without a reply. A heartbeat reply (command 1) resets it, and
	 * so does the disconnect check; two in a row drop the link.
	 */
	private static int m_iWaitKeepAliveVerifyCount = 0;
	/**
	 * Set by the heartbeat reply and cleared each time a new heartbeat goes out, so it tells
	 * whether the most recent heartbeat was answered.
	 */
	private boolean    m_bKeepAliveVerify;

	public  SocketManager()
	{
	}
	
	/**
	 * Must run before any request is sent. It creates the add-friend and message holders and the
	 * main client, registers this object as that client's state listener, and loads the device id.
	 */
	public void init() 
	{
		m_pAddFriend = new AddFriendParcel();
		m_pMSG = new StructPnd.StructMessageInfo();

		mMainTcpClient = new TcpSocketClient(mContext);
		mMainTcpClient.setTcpSocketState(this);

		initDeviceID();
	}

	/**
	 * Disconnects and forgets the auth result, the user profile and the client. The SNS, GPS and
	 * device-id flags are cleared, so the next getDeviceID reads the id again.
	 */
	public void unInit() 
	{
		if (mMainTcpClient != null) 
		{
			mMainTcpClient.disConnect();
		}
		
		m_iAuthVerify = 0;

		m_pUserInfo = null;
		mMainTcpClient = null;
		m_pAddFriend = null;
		m_pMSG = null;

		m_bSNSLogin   = false;
		m_bGPSStatus  = false;
		m_bDeviceIDGot = false;
	}

	/**
	 * Fills m_szDeviceId from the platform device id. When that is null or empty, it uses the
	 * Android id instead, cut to its last 15 characters.
	 */
	public void initDeviceID() 
	{ 
		if (mContext != null)
		{
			String szDeviceId = TeltelioTools.getDeviceId(mContext);
			if (null == szDeviceId || szDeviceId.isEmpty())
			{
				szDeviceId = TeltelioTools.getAndroidId(mContext);

				// For example, a 16-character id "0123456789abcdef" becomes "123456789abcdef"; ids
				// of 15 characters or fewer are kept whole.
				if (szDeviceId != null && szDeviceId.length() > 15)
				{
					szDeviceId = szDeviceId.substring(szDeviceId.length() - 15, szDeviceId.length());
				}
			}

			// Bytes are copied one by one over the start of the inherited buffer; positions past
			// the id's length are left as they were.
			byte[] bydeviceId = szDeviceId.getBytes();
			int nCount = bydeviceId.length;
			for (int i = 0; i < nCount; i++)
			{
				m_szDeviceId[i] = bydeviceId[i];
			}

			// Set only when a context exists. Without one, the buffer is untouched and the flag
			// stays false, so getDeviceID will try again.
			m_bDeviceIDGot = true;
		}
	}

	/**
	 * Loads the id on first use, then builds a string from the whole buffer. trim removes leading
	 * and trailing characters up to U+0020, including any zero bytes that pad the buffer.
	 */
	public String getDeviceID() 	{ 
		if (!m_bDeviceIDGot)
		{
			initDeviceID();
			m_bDeviceIDGot = true;
		}
		
		return new String(m_szDeviceId).trim();
	}
	
	public void setCallback(SocketManagerCallback arg) { mCallback = arg; }
	
	/**
	 * Stores the text on the client, and stopMainConnect later passes the client's error code to
	 * OnMainTcpDisconnect. Does nothing when no client exists.
	 */
	public void setErrorInfo(String arg) 
	{
		if (mMainTcpClient != null)
		{
			mMainTcpClient.setErrorCode(arg);
		}
	}
	/**
	 * A null argument is ignored, so a missing parcel never clears the stored profile.
	 */
	public void  setSelfUserInfo(UserParcel arg)
	{
		if (arg != null)
		{
			m_pUserInfo = arg;
		}
	}
	/**
	 * False when no client exists, as after stopMainConnect.
	 */
	public boolean isMainTcpConnected() { return (mMainTcpClient == null ? false : mMainTcpClient.isContected()); }
	
    public boolean isMainTcpConnecting() { return (mMainTcpClient == null ? false : mMainTcpClient.isConnecting()); }
    
    /**
     * Returns the raw m_iAuthVerify state: 0 for no reply yet, 1 for rejected, 2 for accepted.
     */
    public int  isTerminalAuthed() { return m_iAuthVerify; }
    
    /**
     * Starts a connect attempt on a new thread and reports whether an attempt is running. It
     * returns false when a connect thread exists and the link is up, or when the reconnect budget
     * is used up.
     */
    public boolean  startMainConnect(boolean bIsReConnect)
	{
    	boolean bSucc = false;
    	// Makes sure the device id is loaded before any packet is built with it.
    	getDeviceID();
    	
		if ( !(mMainTcpThread != null && isMainTcpConnected()) ) //判断连接是否已经建立
		{
    		// An attempt already in progress counts as success, so repeated calls do not start a
    		// second connect thread.
    		if ((mMainTcpClient != null) && (mMainTcpClient.isConnecting() == true))
    		{
    			bSucc = true; // 正在连接
    		}
    		else
    		{
    			// A fresh start (not a reconnect) resets the retry budget and the auth state.
    			if ( !bIsReConnect )
    			{
    				m_nReConnectNum = 0;
    				m_iAuthVerify = 0;
    			}
    			else
    			{
    				// Budget trace: the counter goes from 0 up to 6, one step per reconnect, so
    				// six reconnects pass. The seventh finds 6 > 5, sets the network-disconnect
    				// error text and returns false. An accepted auth reply in parseMessage sets
    				// the counter back to 0.
    				if (m_nReConnectNum > 5)
    				{
    					setErrorInfo(mContext.getString(R.string.call_network_disconnect)); 
    					return bSucc;
    				}
    				
    				m_nReConnectNum++;
    			}
    		
    			// The old connect thread is interrupted and its reference dropped before the new
    			// one is created.
    			stopMainTcpThread();		
    			
        		// The client is rebuilt after stopMainConnect has nulled it. The listener is
        		// registered again so socket events still reach this manager.
        		if (mMainTcpClient == null)
				{
					mMainTcpClient = new TcpSocketClient(mContext);
					mMainTcpClient.setTcpSocketState(this);
				}
    			
    			mMainTcpThread = new Thread(mConnectMainServerRunable);	
    			mMainTcpThread.start();
    			
        		bSucc = true;
    		}
    	}
		
		return bSucc;
	}
    
    /**
     * Teardown after a drop. The callback is told first, while the client still exists, so its
     * error code can be read. Then the client, the connect thread and the heartbeat are released
     * and the session flags cleared. It does not call disConnect; in this class it runs from
     * OnDisconnect.
     */
    public void stopMainConnect()
    {
    	if ((mMainTcpClient != null) && (mCallback != null) )
    	{
    		mCallback.OnMainTcpDisconnect(mMainTcpClient.getErrorCode());
    	}
    	
    	mMainTcpClient = null;
    	stopMainTcpThread();
    	stopKeepAlive();
    	m_bSNSLogin = false;
    	m_bGPSStatus = false;
    	m_bDeviceIDGot = false;
    }
    
    /**
     * interrupt only asks the thread to stop; this method does not wait for it to finish.
     */
    private void stopMainTcpThread()
    {
    	if ((mMainTcpThread != null) && mMainTcpThread.isAlive())
		{
    		mMainTcpThread.interrupt();
		}
    	
    	mMainTcpThread = null;
    }
    
    /**
     * Restarts the auth watchdog. stopAuthVerify first wakes and stops any old thread and nulls
     * the reference, so the check below finds null and builds a fresh thread. The stop flag is
     * reset only after that stop has raised it.
     */
    private void startAuthVerify()
    {
    	stopAuthVerify();

		if (null == mAuthVerifyThread)
		{
			mIsAuthVerifyStop = false;
			mAuthVerifyThread = new Thread(mAuthVerifyRunnable);
		}

		if (!mAuthVerifyThread.isAlive())
		{
			mAuthVerifyThread.start();
		}
    }
    
    /**
     * Wakes a waiting watchdog, raises the stop flag, interrupts the thread if it is still alive
     * and drops the reference. The watchdog thread also calls this itself at the end of each pass,
     * so it runs only one check.
     */
    private void stopAuthVerify()
    {
    	authVerifyNotifyAll();
    	
    	mIsAuthVerifyStop = true;
    	
    	if (mAuthVerifyThread != null && mAuthVerifyThread.isAlive())
		{
    		mAuthVerifyThread.interrupt();
		}
		mAuthVerifyThread = null;
    }
    
    /**
     * Wakes every thread waiting on mAuthVerifyLock. The notify happens while holding the monitor,
     * as Object.notifyAll requires.
     */
    private void authVerifyNotifyAll()
    {
    	try   
    	{   
            synchronized (mAuthVerifyLock)  
            {   
            	mAuthVerifyLock.notifyAll();   
            }          
        }   
        catch(java.lang.IllegalMonitorStateException ex)  
        {   
        }
    }
    
    /**
     * Blocks until millis pass, a notify arrives or the thread is interrupted. The interrupt is
     * swallowed and its status cleared, so loops using this rely on their stop flag, not on the
     * interrupt.
     */
    private void authVerifyWaitTime(long millis)  
    {   
        try   
        {   
            synchronized (mAuthVerifyLock)  
            { 
            	mAuthVerifyLock.wait(millis);   
            }          
        }   
        catch(java.lang.IllegalMonitorStateException ex)  
        {   
        }   
        catch (InterruptedException e) 
        {
		} 
    } 
    
    /**
     * Same restart sequence as startAuthVerify, for the heartbeat thread.
     */
    private void startKeepAlive()
    {
    	stopKeepAlive();

		if (null == mKeepAliveThread)
		{
			mIsKeepAliveStop = false;
			mKeepAliveThread = new Thread(mKeepAliveRunnable);
		}

		if (!mKeepAliveThread.isAlive())
		{
			mKeepAliveThread.start();
		}
    }
    
    /**
     * Besides stopping the thread, resets the sent and missed counters and the reply flag, so the
     * next session starts with no missed replies.
     */
    private void stopKeepAlive()
    {
    	keepAliveNotifyAll();
    	
    	mIsKeepAliveStop = true;
    	
    	if (mKeepAliveThread != null && mKeepAliveThread.isAlive())
		{
    		mKeepAliveThread.interrupt();
		}
		m_iKeepAliveCount = 0;
		m_iWaitKeepAliveVerifyCount = 0;
		m_bKeepAliveVerify = false;

		mKeepAliveThread = null;
    }
    
    /**
     * Wakes the heartbeat thread from its 100-second wait so it can see the stop flag.
     */
    private void keepAliveNotifyAll()
    {
    	try   
    	{   
            synchronized (mKeepAliveLock)  
            {   
            	mKeepAliveLock.notifyAll();   
            }          
        }   
        catch(java.lang.IllegalMonitorStateException ex)  
        {   
        }
    }
    
    /**
     * Timed wait on the heartbeat monitor. Interruption is swallowed here, as in
     * authVerifyWaitTime.
     */
    private void keepAliveWaitTime(long millis)  
    {   
        try   
        {   
            synchronized (mKeepAliveLock)  
            { 
            	mKeepAliveLock.wait(millis);   
            }          
        }   
        catch(java.lang.IllegalMonitorStateException ex)  
        {   
        }   
        catch (InterruptedException e) 
        {
		} 
    } 

	/**
	 * TcpSocketState hook for a lost link; it runs the full teardown, including the disconnect
	 * callback.
	 */
	@Override
	public void OnDisconnect() 
	{
		stopMainConnect();
	}

	/**
	 * TcpSocketState hook that hands each received packet straight to parseMessage, on whatever
	 * thread delivers it.
	 */
	@Override
	public void OnReadData(byte[] buf, int dwBufLen) 
	{ 
		parseMessage(buf, dwBufLen);
	}

	/**
	 * Left empty; packets are handled in OnReadData.
	 */
	@Override
	public void OnRecvData() 
	{
	}
	
	/**
	 * Decodes one packet and dispatches on its command word. Most branches store the decoded value
	 * in an inherited field and then fire a callback. The case numbers match the hex codes on the
	 * send methods, e.g. case 49 answers reportSelfInfo, marked 0x0031.
	 */
	public void parseMessage(byte[] buf, int dwBufLen)
	{		
		PndCommandParse pParse = new PndCommandParse(buf, dwBufLen);
		
		int iCmdType = pParse.getCmdType();
		
		switch (iCmdType)
		{
		case 0:
			// The auth reply is accepted only when the packet is exactly 15 bytes; other lengths
			// leave m_iAuthVerify unchanged.
			if (dwBufLen == 15)
			{
				m_iAuthVerify = pParse.recievedTerminalAuthVerify() ? 2 : 1;
				
				// When accepted, it resets the reconnect budget, sends the phone auth, stops the
				// watchdog, starts the heartbeat and then notifies. When rejected, it stops the
				// heartbeat; the still-running watchdog sees state 1 when it wakes and
				// disconnects.
				if (m_iAuthVerify == 2)
				{
					m_nReConnectNum = 0;
					localPhoneAuth();
					stopAuthVerify();
					startKeepAlive();		
					if (mCallback != null)
					{
						mCallback.OnMsgSocketTerminalAuthSucc();
					}
				}
				else
				{
					stopKeepAlive();
					if (mCallback != null)
					{
						mCallback.OnMsgSocketTerminalAuthFailed();
					}
				}
			}
			break;
		case 1:
			// Heartbeat reply: marks the latest heartbeat as answered and clears the missed count,
			// which keeps mKeepAliveRunnable from dropping the link.
			m_bKeepAliveVerify = true;
			m_iWaitKeepAliveVerifyCount = 0;
			if (mCallback != null)
			{
				mCallback.OnMsgSocketKeepAliveVerify();
			}
			break;
		case 2:
			{
				StructPnd.StructSnsServerAddress obj = pParse.recievedSNSServerAddress();
				// When no address can be decoded, the previously stored IP and port are reported
				// again.
				if (obj != null)
				{
					m_strSNSServerIp = obj.snsServerIp;
					m_iSNSServerPort = obj.snsServerPort;
				}
				if (mCallback != null)
				{
					mCallback.OnMsgSocketSnsServerIpPort(m_strSNSServerIp, m_iSNSServerPort);
				}
			}
			break;
		case 3:
			m_strCallCenterNum = pParse.recievedCallCenterNum();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketCallCenterNumber();
			}
			break;
		case 4:
			// Location report interval from the server, stored for other code to read.
			m_iReportLocsTimeSpan = pParse.recievedReportTimeSpan();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketReportLocTimeSpan();
			}
			break;
		case 5:
			m_iAdvertTriggerRange = pParse.recievedAdvertTriggerRange();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketAdvertTriggerRange();
			}
			break;
		case 8:
			{
				StructPnd.StructBaseDataInfo obj = pParse.receiveBaseData();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketBaseData(obj);
				}
			}
			break;
		case 9:
			{
				StructPnd.StructBaseParam obj = pParse.receiveBaseParam();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketBaseParam(obj);
				}
			}
			break;	
		case 10:
			{
				MessagesParcel obj = pParse.receiveSysMsg();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketSystemInfo(obj);
				}
			}
			break;
		case 11:
			pParse.recievedProtocolVersion();
			break;
		case 16:
			m_iAdvertDBVersion = pParse.recievedAdvertVersion();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketAdvertVersion(m_iAdvertDBVersion);
			}
			break;
		case 17:
			{
				int[] iAdNo  = new int[1];
				int[] iAdSum = new int[1];
				// Adverts arrive one per packet, with the index and total returned through
				// one-element arrays. Each is appended, and the callback fires once the index
				// equals the total; packets 1/3, 2/3 and 3/3 fire it only at 3/3.
				StructPnd.StructAdInfoMem obj = pParse.recievedAdvertList(iAdNo, iAdSum);
				m_vecOffLineAdverts.add(obj);
				
				if (iAdNo[0] == iAdSum[0] && mCallback != null)
				{
					mCallback.OnMsgSocketAdvertList();
				}
			}
			break;	
		case 18:
			{
				// The size reply is applied to the download entry selected by m_iIndex, which
				// runAdvertIMGDownLoad sets.
				StructPnd.StructDownLoadAdvertIMG obj = m_vecDownLoadAdvertIMG.get(m_iIndex);
				if (obj != null)
				{
					pParse.recievedAdvertImgSize(obj);
				}
			}
			break;
		case 19:
			{
				boolean[] bFinished = new boolean[1];
				int[] iAdvertId = new int[1];
				int[] nStartPos = new int[1];
				int[] nDataLen = new int[1];
				byte[] pData = new byte[4096];
				
				// The block is decoded into a 4096-byte buffer. Only the first nDataLen bytes are
				// written, at offset nStartPos, into the temporary file named after the advert id
				// with "__.jpg".
				pParse.recievedAvertImgBlock(iAdvertId, nStartPos, nDataLen, pData, bFinished);
				String  strAdvertName = String.format("%s\\%d__.jpg", m_strPicPath, iAdvertId[0]);
				boolean bWritten = MyClubUtils.writeFile(strAdvertName, nStartPos[0], Arrays.copyOf(pData, nDataLen[0]));
				
				// A last block that could not be written leaves the image incomplete, so it is
				// neither renamed nor reported finished.
				if (bFinished[0] && bWritten)
				{
					finishedAdvertIMGFile(iAdvertId[0]);
					if (mCallback != null)
					{
						mCallback.OnMsgSocketAdvImgDownFinish();
					}
				}
			}
			break;
			
		case 20:
			{
				int[] iAdvertId = new int[1];
				int[] nStartPos = new int[1];
				int[] nDataLen = new int[1];
				byte[] pData = new byte[4096];
				
				// Reply to requestAdvertImgBlock. The block is written the same way, but this
				// packet carries no finished flag, so nothing is renamed or reported here.
				pParse.recievedAvertImgBlock(iAdvertId, nStartPos, nDataLen, pData);
				String  strAdvertName = String.format("%s\\%d__.jpg", m_strPicPath, iAdvertId[0]);
				MyClubUtils.writeFile(strAdvertName, nStartPos[0], Arrays.copyOf(pData, nDataLen[0]));
			}
			break;
			
		case 21:
			// The old list object is cleared before being replaced, so any code still holding it
			// sees it empty.
			if (m_vecOnlineAdverts != null)
			{
				m_vecOnlineAdverts.clear();
			}
			m_vecOnlineAdverts = pParse.recievedAdvertPusedList(m_iAdvertDBVersion);
			if (mCallback != null)
			{
				mCallback.OnMsgSocketAdvertPush();
			}
			break;
		case 23:
			if (m_vecDelAdvertIDs != null)
			{
				m_vecDelAdvertIDs.clear();
			}
			// Same replace pattern for the ids of deleted adverts.
			m_vecDelAdvertIDs = pParse.recievedAdvertDeleted();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketAdvertDel();
			}
			break;
		case 33:
			{
				DestinationInfoParcel obj = pParse.recievedDestinationPushed();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketDestInfo(obj);
				}
			}
			break;
		case 34:
			// Stores the server's verdict on the phone report and forwards it.
			m_bPhoneReportVerify = pParse.recievedLocalPhoneReportVerify();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketPhoneReportVerify(m_bPhoneReportVerify);
			}
			break;
		case 48:
			// Login state comes only from this reply; snsLogout and stopMainConnect clear it.
			m_bSNSLogin = pParse.recievedSNSLoginVerify();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketSnsLoginVerify(m_bSNSLogin);
			}
			break;
		case 49:
			{
				// The holder is created once and reused. The user id is copied only when the reply
				// carried one, so a failed registration keeps any earlier id.
				if (m_pUserId == null)
				{
					m_pUserId = new StructPnd.StructUserId();
				}
				boolean isPassed = pParse.recievedUserRegVerify(m_pUserId);
				if (m_pUserId.userId != null)
				{
					m_strUserId = m_pUserId.userId;
				}
				if (isPassed)
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketUserRegSucc();
					}
				}
				else
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketUserRegFailed(m_pUserId.errInfo);
					}
				}
			}
			break;
		case 50:
			{
				UserParcel info = pParse.recievedUserInfo();
				if (mCallback != null)
				{
					// The profile is always forwarded. If its id, in string form, equals the own
					// user id, the nickname and m_pUserInfo are updated through the singleton;
					// this happens only while a callback is registered.
					mCallback.OnMsgSocketUserInfo(info);
					// 收到自己的详细信息
					if (String.valueOf(info.getUser_id()).equals(m_strUserId))
					{
						SocketManager.get().setSelfNickname(info.getNick_name());
						m_pUserInfo = info;
					}
				}
			}
			break;
		case 51:
			// The server maps the device id to a user id, which most later requests need before
			// they will send.
			m_strUserId = pParse.queryUserIDByDeviceID();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketRecvUserId(m_strUserId);
			}
			break;
		case 52:
			m_pSysMsgInfo = pParse.recievedSystemInfo();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketSystemMsg(m_pSysMsgInfo);
			}
			break;
		case 54:
			// Marks the number as reported, so localPhoneAuth will not send it again. A rejection
			// fires two callbacks and then closes the link, which leads to OnDisconnect.
			m_bReportedPhoneNum = true;
			m_bPhoneVerifyPassed = pParse.recievedPhoneVerify();
			if (! m_bPhoneVerifyPassed)
			{
				if (mCallback != null)
				{
					mCallback.OnMsgSocketPhoneVerifyFailed();
					mCallback.OnMsgSocketActiveDisConnected();
				}
				
				if (mMainTcpClient != null)
				{
					mMainTcpClient.disConnect();
				}
			}
			break;
		case 55:
			{
				boolean bIsWebRegister = false;
				pParse.recievedSelfUserInfo(m_pUserInfo, bIsWebRegister);
				if (bIsWebRegister)
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketWebRegister();
					}
				}
				else
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketWebUserUpdate();
					}
				}
			}
			break;
		case 64:
			{
				List<UserStatusInfoParcel> obj = pParse.recievedAllFriendStatus();
				if (mCallback != null)
				{
					// The callback receives the list first, and afterwards the same list object is
					// sorted in place by user id.
					mCallback.OnMsgSocketAllFriendList(obj);
					if (obj.size() > 1)
					{
						MyClubUtils.sortCollectByUserId(obj);
					}
				}
			}
			break;
		case 65:
			if (m_UserStatusList != null)
			{
				m_UserStatusList.clear();
			}
			// Search results replace the shared m_UserStatusList and are sorted before the
			// callback, so the callback reads the field already in order.
			m_UserStatusList = pParse.findUsersByNickname();
			if (m_UserStatusList.size() > 1)
			{
				MyClubUtils.sortCollection(m_UserStatusList);
			}
			if (mCallback != null)
			{
				mCallback.OnMsgSocketFindUsersByNickName();
			}
			break;
		case 66:
			if (m_UserStatusList != null)
			{
				m_UserStatusList.clear();
			}
			m_UserStatusList = pParse.findNearbyUsers();
			if (m_UserStatusList.size() > 1)
			{
				MyClubUtils.sortCollection(m_UserStatusList);
			}
			if (mCallback != null)
			{
				mCallback.OnMsgSocketFindUsersByNear();
			}
			break;
		case 67:
			{
				m_pAddFriend = pParse.recievedAddFriendQuest();
				// The add-friend request is stored in m_pAddFriend before it is forwarded;
				// getDate's result is not used.
				m_pAddFriend.getDate();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketRecvAddFriendNotify(m_pAddFriend);
				}
			}
			break;
		case 68:
			m_pAddFriend = pParse.recievedAssessingResult();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketAssessFriendNotify(m_pAddFriend);
			}
			break;
		case 69:
			{
				StructPnd.StructDelUserResult  obj = pParse.recievedDeleteFriendVerify();
				// Only successful deletes produce an event; a failed delete is silent.
				if (obj.bSucess)
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketDeleteFriend(obj.delUserId);
					}
				}
			}
			break;
		case 70:
			{
				UserStatusInfoParcel  obj = pParse.recievedFriendOnOffLine();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketNotifyFriend(obj);
				}
			}
			break;
		case 71:
			{
				MessagesParcel  obj = pParse.recievedMessage();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketMsgToFriend(obj);
				}
			}
			break;
		case 72:
			if (m_UserStatusList != null)
			{
				m_UserStatusList.clear();
			}
			
			// Reply to queryUserState; it uses the same nickname-search decoder and callback as
			// case 65.
			m_UserStatusList = pParse.findUsersByNickname();
			if (m_UserStatusList.size() > 1)
			{
				MyClubUtils.sortCollection(m_UserStatusList);
			}
			if (mCallback != null)
			{
				mCallback.OnMsgSocketFindUsersByNickName();
			}
			break;
		case 73:
			{
				List<UserStatusInfoParcel>  obj = pParse.recievedAllFriendStatus();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketAllFriendList(obj);
					if (obj.size() > 1)
					{
						MyClubUtils.sortCollectByUserId(obj);
					}
				}
			}
			break;
		case 74:
			if (m_vecPresetMsgs != null)
			{
				m_vecPresetMsgs.clear();
			}
			// The preset messages list is replaced using the same clear-then-replace pattern as
			// the advert lists.
			m_vecPresetMsgs = pParse.receivePresetMsgs();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketPresetMsgNotify(m_vecPresetMsgs);
			}
			break;
		case 75:
			{
				FriendPoiParcel obj = pParse.recievedPOI();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketFriendPOI(obj);
				}
			}
			break;
		case 80:
			{
				StructPnd.StructGroupUserStatusList  obj = pParse.recievedGroupFriendStatus();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketGroupUserStatusList(obj);
				}
			}
			break;
		case 81:
			{
				StructPnd.StructGroupResult  pResult = pParse.recievedGroupCreatedVerify();
				// The group result replies (81, 88, 92, 94) share one pattern: bSucess picks the
				// success callback with the group id or the failure callback with the error text.
				if (pResult.bSucess)
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSckUptGroupCreatedSucc(pResult.nGroupId);
					}
				}
				else
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSckUptGroupCreatedFailed(pResult.strError);
					}
				}
			}
			break;
		case 82:
			if (m_BasicGroupList != null)
			{
				m_BasicGroupList.clear();
			}
			// The group search result replaces the shared m_BasicGroupList; the callback takes no
			// argument and reads the field.
			m_BasicGroupList = pParse.queryGroup();
			if (mCallback != null)
			{
				mCallback.OnMsgSocketFindGroupListNotify();
			}
			break;
		case 83:
			{
				GroupInfoParcel  pInfo = pParse.queryGroupAttr();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketGroupAttr(pInfo);
				}
			}
			break;
		case 84:
			{
				StructPnd.StructGroupBasicOper  obj = pParse.recievedRequestJoinGroup();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketReqJoinGroupNotify(obj);
				}
			}
			break;
		case 85:
			{
				StructPnd.StructGroupBasicOper  obj = pParse.recievedvedAssessingJoinGroup();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketApprovalJoinGroupNotify(obj);
				}
			}
			break;
		case 86:
			{
				StructPnd.StructGroupBasicOper  obj = pParse.recievedJoinGroupNotify();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketNewGroupMemberNotify(obj);
				}
			}
			break;
		case 87:
			{
				StructPnd.StructGroupBasicOper  obj = pParse.recievedQuitGroupNotify();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketExitGroupNotify(obj);
				}
			}
			break;
		case 88:
			{
				StructPnd.StructGroupResult  pResult = pParse.recievedLoginGroupVerify();
				if (pResult.bSucess)
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketGroupLoginSucc(pResult.nGroupId);
					}
				}
				else
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketGroupLoginFailed(pResult.strError);
					}
				}
			}
			break;
		case 90:
			{
				StructPnd.StructGroupUserStatusInfo  obj = pParse.recievedFriendLoginGroup();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketGroupUserStatus(obj);
				}
			}
			break;
		case 91:
			{
				StructPnd.StructGroupMessageInfo  obj = pParse.recievedGroupMessage();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketGroupMessage(obj);
				}
			}
			break;
		case 92:
			{
				StructPnd.StructGroupResult  pResult = pParse.recievedDeleteGroupVerify();
				if (pResult.bSucess)
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketGroupDeleteSucc(pResult.nGroupId);
					}
				}
				else
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketGroupDeleteFailed(pResult.strError);
					}
				}
			}
			break;
		case 93:
			{
				StructPnd.StructGroupBasicOper  obj = pParse.recievedGroupDeletedNotify();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketNotifyGroupDelFriend(obj);
				}
			}
			break;
		case 94:
			{
				StructPnd.StructGroupResult  pResult = pParse.recievedGroupAttrUpdateVerify();
				if (pResult.bSucess)
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketGroupUpdateInfoSucc(pResult.nGroupId);
					}
				}
				else
				{
					if (mCallback != null)
					{
						mCallback.OnMsgSocketGroupUpdateInfoFailed(pResult.strError);
					}
				}
			}
			break;
		case 95:
			{
				StructPnd.StructGroupBasicOper  obj = pParse.recievedGroupMemberDeleted();
				if (mCallback != null)
				{
					mCallback.OnMsgSocketDelGroupFriend(obj);
				}
			}
			break;
		case 96:
			{
				// Own groups are sorted by group id before they are passed on.
				List<GroupBaseInfoParcel> obj = pParse.recievedSelfGroupList();
				if (obj.size() > 1)
				{
					MyClubUtils.sortCollectByGroupId(obj);
				}
				
				if (mCallback != null)
				{
					mCallback.OnMsgSckUptMyGroupList(obj);
				}
			}
			break;
		// Command words with no case, including 6, 7 and 12, are ignored.
		default:
			break;
		}
	}
	
	/**
	 * Sends terminal authentication (command 0) stamped with the device id. Case 0 of parseMessage
	 * handles the reply.
	 */
	public boolean mainTerminalAuth() // 0x0000
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble packGen = new PndCommandAssemble(m_szDeviceId);
			packGen.terminalAuth(0);
			bRet = mMainTcpClient.sendData(packGen.getPackageContent(), packGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean sendKeepalive() // 0x0001
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			// The heartbeat is built by CommandAssemble, which takes no device id, unlike the
			// other requests here.
			CommandAssemble cmdGen = new CommandAssemble();
			cmdGen.assembleKeepAlive(1);
			bRet = mMainTcpClient.sendData(cmdGen.getPackageContent(), cmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestSNSServerAddress() // 0x0002
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestSNSServerAddress(2);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestCallCenterNumber() // 0x0003
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestCallCenterNumber(3);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean sendLocs() // 0x0006
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The position comes from the inherited m_ix and m_iy, which must be set before
			// calling.
			pCmdGen.sendLocs(6, m_ix, m_iy);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean deviceInfoReport(int nDeviceType, String strDeviceOwner, String strDeviceOrgans) // 0x0007
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Text fields are encoded as GB2312 bytes before packing, as in every request below
			// that carries strings.
			pCmdGen.deviceInfoReport(7, nDeviceType, MyClubUtils.getGb2312Bytes(strDeviceOwner), MyClubUtils.getGb2312Bytes(strDeviceOrgans));
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestBaseParaData(int nType) // 0x0009
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestBaseParaData(9, nType);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean sendProtocolVersion() // 0x000b
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.reportProtocolVersion(11, (byte)0, (byte)9, (byte)8);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	/**
	 * Acknowledges a received packet by echoing its command word and serial number back to the
	 * server.
	 */
	public boolean sendAck(byte nRecvCmdWord, short nRecvSN) // 0x000c
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.sendAck(12, nRecvCmdWord, nRecvSN);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestAdverVersion() // 0x0010
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestAdverVersion(16);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestAdvertList() // 0x0011
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestAdvertList(17);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	/**
	 * Selects or creates the download entry for the advert, sets m_iIndex to it, and starts a new
	 * thread on mDownLoadAdvertIMGRunable.
	 */
	public void runAdvertIMGDownLoad(int iAdvertId)
	{
		String strAdvertName = String.format("%s\\%d.jpg", m_strPicPath, iAdvertId);
		String strAdvertTemp = String.format("%s\\%d__.jpg", m_strPicPath, iAdvertId);

		StructPnd.StructDownLoadAdvertIMG obj = null;
		int iSize = m_vecDownLoadAdvertIMG.size();
		int i;
		for (i = 0; i < iSize; i++)
		{
			obj = m_vecDownLoadAdvertIMG.get(i);
			if (obj.iAdvertId == iAdvertId)
			{
				// A finished or failed entry is reset and reused. An entry still in progress makes
				// the call return without starting another thread.
				if (obj.bFailed || obj.bFinished)
				{
					obj.bFinished = false;
					obj.bFailed = false;
					m_iIndex = i;
				}
				else
				{
					// 正在下载中
					return;
				}
				break;
			}
		}
		// i equals the size only when the loop ended without a break, meaning no entry matched.
		// The new entry is appended at index i; with three entries, it goes to index 3.
		if (i == iSize)
		{
			obj = new StructPnd.StructDownLoadAdvertIMG();
			obj.iAdvertId = iAdvertId;
			obj.bFinished = false;
			obj.bFailed = false;
			obj.iStartPos = 0;
			obj.iAdvertIMGSize = 0;
			m_vecDownLoadAdvertIMG.add(obj);
			m_iIndex = i;
		}
		
		Thread mThread = new Thread(mDownLoadAdvertIMGRunable);
		mThread.start();
	}
	
	/**
	 * Size of the partial temporary file. File.length returns 0 when the file does not exist.
	 */
	public long getCurrentLocalFileSize(int iAdvertId)
	{
		String strAdvertTemp = String.format("%s\\%d__.jpg", m_strPicPath, iAdvertId);
		File file = new File(strAdvertTemp);
		return file.length();
	}
	
	/**
	 * Removes the temporary file only when it exists as a regular file.
	 */
	public void deleteAdvertIMGFile(int iAdvertId)
	{
		String strAdvertTemp = String.format("%s\\%d__.jpg", m_strPicPath, iAdvertId);
		File file = new File(strAdvertTemp);
		if (file.isFile())
		{  
			file.delete();  
		} 
	}
	
	/**
	 * Renaming the temporary file to "<id>.jpg" publishes the image. Nothing happens without a
	 * temporary file, and a failed renameTo leaves the temporary name in place.
	 */
	public void finishedAdvertIMGFile(int iAdvertId)
	{
		String strAdvertName = String.format("%s\\%d.jpg", m_strPicPath, iAdvertId);
		String strAdvertTemp = String.format("%s\\%d__.jpg", m_strPicPath, iAdvertId);
		
		File file = new File(strAdvertTemp);
		if (file.isFile())
		{  
			file.renameTo(new File(strAdvertName));  
		} 
	}
	
	public boolean requestAdvertImgSize(int iAdvertId) // 0x0012
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestAdvertImgSize(18, iAdvertId);
			// Only a successful send counts; the size reply arrives later as command 18.
			boolean bSuccess = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
			if (bSuccess == true)
			{
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	public boolean requestDownAdvertImg(int iAdvertId) // 0x0013
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestDownAdvertImg(19, iAdvertId);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestAdvertImgBlockSync(int iAdvertId, int nStartPos, int nDataLen) // 0x0014
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Synchronous and asynchronous variants build the same command 20 packet, and both
			// return sendData's result.
			pCmdGen.requestAdvertImgBlock(20, iAdvertId, nStartPos, nDataLen);
			boolean bSuccess = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
			if (bSuccess == true)
			{
				bRet = true;
			}
		}
		
		return bRet;
	}

	public boolean requestAdvertImgBlockAsync(int iAdvertId, int nStartPos, int nDataLen) // 0x0014
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestAdvertImgBlock(20, iAdvertId, nStartPos, nDataLen);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean reportAdvertStatus(int iAdvertId, int iStatus) // 0x0016
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Reports an advert's status to the server; iStatus is passed through unchanged.
			pCmdGen.reportAdvertStatus(22, iAdvertId, iStatus);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	/**
	 * Needs a user id. The packet is built before the connection check, so offline calls still
	 * build it but return false.
	 */
	public boolean reportLocsByPhone() // 0x0020
	{
		boolean bRet = false;
		
		if (m_strUserId == null)
		{
			return bRet;
		}
		
		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
		pCmdGen.reportLocsByPhone(32, MyClubUtils.getGb2312Bytes(m_strUserId), m_ix, m_iy);
		
		if (!isMainTcpConnected())
		{
			return bRet;
		}
		bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		
		return bRet;
	}
	
	public boolean reportLocalPhone() // 0x0021
	{
		boolean bRet = false;
		
		// Reports the stored phone number together with the user id.
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.reportLocalPhone(33, MyClubUtils.getGb2312Bytes(m_strUserId), MyClubUtils.getGb2312Bytes(m_strPhoneNum));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean snsLogin(boolean bIsHiding, boolean bIsSharingLocation) // 0x0030
	{
		boolean bRet = false;
		
		// The two flags are sent as given; the reply comes back as command 48.
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.snsLogin(48, MyClubUtils.getGb2312Bytes(m_strUserId), bIsHiding, bIsSharingLocation);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	/**
	 * The login flag is cleared only after the logout packet was actually sent.
	 */
	public boolean snsLogout() // 0x0035
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.snsLogout(53, MyClubUtils.getGb2312Bytes(m_strUserId));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
			if (bRet)
			{
				m_bSNSLogin = false;
			}
		}
		
		return bRet;
	}
	
	/**
	 * Empty region, vehicle code or industry values are set to "0" in the caller's parcel. Each is
	 * then zero-padded to six digits: "4401" becomes "004401" and "0" becomes "000000".
	 * Integer.parseInt throws NumberFormatException on anything that is not a decimal number.
	 */
	public boolean reportSelfInfo(UserParcel pUserInfo) //  0x0031
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && pUserInfo != null)
		{
			if (TextUtils.isEmpty(pUserInfo.getRegion()))
			{
				pUserInfo.setRegion("0");
			}
			
			if (TextUtils.isEmpty(pUserInfo.getVehicle_code()))
			{
				pUserInfo.setVehicle_code("0");
			}
			
			if (TextUtils.isEmpty(pUserInfo.getIndustry()))
			{
				pUserInfo.setIndustry("0");
			}
			
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Sex is sent as a flag that is true for value 1, and the auth type as a flag that is
			// true for 0. Birth is converted from its numeric value to a Date.
			pCmdGen.reportSelfInfo(49,
					MyClubUtils.getGb2312Bytes(pUserInfo.getNick_name()),
					MyClubUtils.getGb2312Bytes(pUserInfo.getUser_name()),
					MyClubUtils.getGb2312Bytes(pUserInfo.getPhone()),
					new Date(pUserInfo.getBirth()),
					MyClubUtils.getGb2312Bytes(pUserInfo.getVehicle_no()),
					MyClubUtils.getGb2312Bytes(pUserInfo.getEmail()),
					MyClubUtils.getGb2312Bytes(pUserInfo.getBrief()),
					pUserInfo.getInterest(),
					MyClubUtils.getGb2312Bytes(String.format("%06d", Integer.parseInt(pUserInfo.getRegion()))),
					MyClubUtils.getGb2312Bytes(String.format("%06d", Integer.parseInt(pUserInfo.getVehicle_code()))),
					MyClubUtils.getGb2312Bytes(String.format("%06d", Integer.parseInt(pUserInfo.getIndustry()))),
					(pUserInfo.getSex() == 1),
					(pUserInfo.getAuth_type() == 0));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestUserInfo(String strRequestUserID) // 0x0032
	{
		boolean bRet = false;
		
		// Both the requester's own id and the target id are sent; the reply arrives as command 50.
		if (isMainTcpConnected() && strRequestUserID != null && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestUserInfo(50, MyClubUtils.getGb2312Bytes(m_strUserId), MyClubUtils.getGb2312Bytes(strRequestUserID));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestSelfUserID() // 0x0033
	{
		boolean bRet = false;
		
		if (isMainTcpConnected())
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Needs no user id, since this asks the server for it; the reply is command 51.
			pCmdGen.requestSelfUserID(51);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	/**
	 * Returns true without sending once case 54 has set m_bReportedPhoneNum. It also needs a user
	 * id and a phone number. It makes no connection check and uses mMainTcpClient directly, as on
	 * the auth-success path that calls it.
	 */
	public boolean localPhoneAuth() // 0x0036
	{
		boolean bRet = false;
		
		if (m_bReportedPhoneNum)
		{
			return true;
		}
		
		if (TextUtils.isEmpty(m_strUserId) || TextUtils.isEmpty(m_strPhoneNum))
		{
			return bRet;
		}
		
		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
		pCmdGen.phoneAuth(54, MyClubUtils.getGb2312Bytes(m_strPhoneNum));
		bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		
		return bRet;
	}
	
	public boolean requestAllFriendList() // 0x0040
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The friend list reply comes back as command 64.
			pCmdGen.requestAllFriendList(64, MyClubUtils.getGb2312Bytes(m_strUserId));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean findUsersByNickName(String strNickname) // 0x0041
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Sends the own id plus the nickname to search for; the results replace
			// m_UserStatusList in case 65.
			pCmdGen.findUsersByNickName(65, MyClubUtils.getGb2312Bytes(m_strUserId), MyClubUtils.getGb2312Bytes(strNickname));
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean findNearbyUsers() // 0x0042
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The search is centred on the stored m_ix and m_iy position.
			pCmdGen.findNearbyUsers(66, MyClubUtils.getGb2312Bytes(m_strUserId), m_ix, m_iy);

			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestAddFriend(String strFriendUserID, String strReason) // 0x0043
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The request carries the own nickname from getSelfNickname, along with the own id,
			// the target id and the reason text.
			pCmdGen.requestAddFriend(67, MyClubUtils.getGb2312Bytes(m_strUserId),
					                 MyClubUtils.getGb2312Bytes(getSelfNickname()),
					                 MyClubUtils.getGb2312Bytes(strFriendUserID),
					                 MyClubUtils.getGb2312Bytes(strReason));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean assessingAddFriendRequest(String strRequestUserID, String strRemark, boolean bIsAgree) // 0x0044
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// bIsAgree is the verdict on another user's request; the remark travels with it.
			pCmdGen.assessingAddFriendRequest(68, MyClubUtils.getGb2312Bytes(m_strUserId),
					                          MyClubUtils.getGb2312Bytes(getSelfNickname()),
					                          MyClubUtils.getGb2312Bytes(strRequestUserID),
					                          MyClubUtils.getGb2312Bytes(strRemark), bIsAgree);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestDeleteFriend(String strDeletedUserID) // 0x0045
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The server's answer is case 69, which reports only successful deletes.
			pCmdGen.requestDeleteFriend(69, MyClubUtils.getGb2312Bytes(m_strUserId),
					                    MyClubUtils.getGb2312Bytes(strDeletedUserID));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	/**
	 * Sends one packet per recipient. The return value comes from the final recipient's send only;
	 * an empty list returns false.
	 */
	public boolean sendMsgToFriend(List<String> vecFriendUserIDs, String strMsg) // 0x0047
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			for (String szSendToId : vecFriendUserIDs)
			{
				PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
				pCmdGen.sendMsgToFriend(71, MyClubUtils.getGb2312Bytes(m_strUserId),
						                MyClubUtils.getGb2312Bytes(szSendToId),
						                MyClubUtils.getGb2312Bytes(strMsg));
				
				bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
			}
		}
		
		return bRet;
	}
	
	/**
	 * Null code lists become empty lists and empty strings become "". Each criterion that is
	 * present sets one bit in the attribute mask sent with the query.
	 */
	public boolean queryUserState(QueryCondParcel pQueryData) // 0x0048
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			List<Integer> cityArr = pQueryData.getCityCodeList(); 
			List<Integer> vehTypeArr = pQueryData.getVehTypeCodeList();
			List<Integer> interestArr = pQueryData.getInterestCodeList();
			List<Integer> industryArr = pQueryData.getIndustryCodeList();
			
			if (cityArr  == null)  { cityArr = new ArrayList<Integer>(); }
			if (vehTypeArr  == null)  { vehTypeArr = new ArrayList<Integer>(); }
			if (interestArr == null) { interestArr = new ArrayList<Integer>(); }
			if (industryArr == null) { industryArr = new ArrayList<Integer>(); }
			
			String strNickname = pQueryData.getNickname();
			String szRealname = pQueryData.getUserName();
			String strPhoneNum = pQueryData.getPhoneNumber();
			String strVehicleNo = pQueryData.getVehicleNo();
			
			if (TextUtils.isEmpty(strNickname)) { strNickname = ""; }
			if (TextUtils.isEmpty(szRealname)) { szRealname = ""; }
			if (TextUtils.isEmpty(strPhoneNum))    { strPhoneNum = ""; }
			if (TextUtils.isEmpty(strVehicleNo))   { strVehicleNo = ""; }
			
			// For example, nickname "tom" plus a city list gives 0x0001 | 0x0010 = 0x0011. A sex
			// or age code below zero leaves its bit off.
			short byEnabledQueryAttrStruct = 0x0000;                         // 00000001b：开始按昵称查找
			if (!TextUtils.isEmpty(strNickname))     { byEnabledQueryAttrStruct = 0x0001; }
			
			if (!TextUtils.isEmpty(szRealname))                              { byEnabledQueryAttrStruct |= 0x0002; }  // 00000010b：开始按真实姓名查找
			if (pQueryData.getSexCode() >= 0)                                { byEnabledQueryAttrStruct |= 0x0004; }  // 00000100b：开始按性别查找
			if (pQueryData.getAgeDivCode() >= 0)                             { byEnabledQueryAttrStruct |= 0x0008; }  // 00001000b：开始按年龄分段查找
			if (cityArr.size() > 0)                                     { byEnabledQueryAttrStruct |= 0x0010; }  // 00010000b：开始按城市查找
			if (vehTypeArr.size() > 0)                                  { byEnabledQueryAttrStruct |= 0x0020; }  // 00100000b：开始按车辆类型查找
			if (interestArr.size() > 0)                                 { byEnabledQueryAttrStruct |= 0x0040; }  // 01000000b: 开始按兴趣爱好查找
			if (industryArr.size() > 0)                                 { byEnabledQueryAttrStruct |= 0x0080; }  // 10000000b: 开始按行业查找
			if (!TextUtils.isEmpty(strPhoneNum))                           { byEnabledQueryAttrStruct |= 0x0100; }  // 100000000b: 开始按电话号码查找
			if (!TextUtils.isEmpty(strVehicleNo))                              { byEnabledQueryAttrStruct |= 0x0200; }  // 1000000000b: 开始按车牌号码查找
			
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The sex code is formatted with at least one digit, and the age code is zero-padded
			// to six, so age code 3 is sent as "000003".
			pCmdGen.queryUserState(72, MyClubUtils.getGb2312Bytes(m_strUserId),
					               byEnabledQueryAttrStruct,
					               MyClubUtils.getGb2312Bytes(strNickname),
					               MyClubUtils.getGb2312Bytes(szRealname),
					               MyClubUtils.getGb2312Bytes(String.format("%01d", pQueryData.getSexCode())),
					               MyClubUtils.getGb2312Bytes(String.format("%06d", pQueryData.getAgeDivCode())),
					               cityArr,
					               vehTypeArr,
					               interestArr,
					               industryArr,
					               MyClubUtils.getGb2312Bytes(strPhoneNum),
					               MyClubUtils.getGb2312Bytes(strVehicleNo));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestUserState(List<String> pUserIdArray) // 0x0049
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The list of user ids is passed to the assembler unencoded; the reply is command 73.
			pCmdGen.requestUserState(73, MyClubUtils.getGb2312Bytes(m_strUserId), pUserIdArray);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}
	
	public boolean requestDefaultMessage() // 0x004a
	{
		boolean bRet = false;
		
		if (isMainTcpConnected() && m_strUserId != null)
		{
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestDefaultMessage(74);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		
		return bRet;
	}

	/**
	 * Builds the POI packet (command 75) shared by the TCP and stream sends. The coordinates come
	 * from getCX and getCY, and one text field is always sent empty.
	 */
	private PndCommandAssemble requestPOI(String friendUserID,String strUserId, String strNickname, POIParcel poi)
	{
		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
		pCmdGen.sendPOI(75, MyClubUtils.getGb2312Bytes(strUserId),
				MyClubUtils.getGb2312Bytes(strNickname),
				MyClubUtils.getGb2312Bytes(friendUserID),
				poi.getId(),
				MyClubUtils.getGb2312Bytes(poi.getName()),
				MyClubUtils.getGb2312Bytes(poi.getPhone()),
				MyClubUtils.getGb2312Bytes(poi.getAddress()),
				MyClubUtils.getGb2312Bytes(""), poi.getCX(), poi.getCY());
		return pCmdGen;
	}

    /**
     * Sends with the own id and the stored m_strNickname; a null POI returns false.
     */
    public boolean sendPoiToFriend(String friendUserID,POIParcel poi) // 0x004b
    {
    	boolean bRet = false;    	
		if (isMainTcpConnected() && m_strUserId != null && poi != null)
		{
			PndCommandAssemble pCmdGen = requestPOI(friendUserID,m_strUserId, m_strNickname, poi);				
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
		return bRet;
    }
    /**
     * Writes the POI packet to the given stream instead of the server, with empty user id,
     * nickname and friend id. No connection is needed. init runs when no client exists because the
     * client's sendData does the writing. An IOException returns false.
     */
    public boolean sendPoiToBt(OutputStream bos,POIParcel poi){
		boolean bRet = false;
		if (bos != null && poi != null)
		{
			if (mMainTcpClient == null) 	init();
			try
			{				
				PndCommandAssemble pCmdGen = requestPOI("", "", "",poi);
				bRet = mMainTcpClient.sendData(bos, pCmdGen.getPackageContent(), pCmdGen.getPackageLen());				
				bos.flush();				
			}
			catch (IOException e)
			{			
				//发送错误
				bRet = false;
			}
		}    	
		return bRet;
    }
    
    public boolean requestGroupFriendList(int iGroupID) // 0x0050
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The reply, command 80, carries the member status list for that group.
			pCmdGen.requestGroupFriendList(80, MyClubUtils.getGb2312Bytes(m_strUserId), iGroupID);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    /**
     * Region, vehicle code and industry are parsed with Integer.valueOf and zero-padded to six
     * digits. Unlike reportSelfInfo, empty values get no "0" default, so they throw
     * NumberFormatException.
     */
    public boolean createGroup(GroupInfoParcel groupAttr) // 0x0051
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && groupAttr != null && m_strUserId != null)
    	{
    		GroupBaseInfoParcel groupBaseInfo = groupAttr.getGroupBaseInfoParcel();
    		
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.createGroup(81, MyClubUtils.getGb2312Bytes(m_strUserId),
								MyClubUtils.getGb2312Bytes(groupBaseInfo.getGroupName()),
								MyClubUtils.getGb2312Bytes(groupAttr.getBrief()),
								groupAttr.getInterest(),
								MyClubUtils.getGb2312Bytes(String.format("%06d", Integer.valueOf(groupAttr.getRegion()))),
								MyClubUtils.getGb2312Bytes(String.format("%06d", Integer.valueOf(groupAttr.getVehicle_code()))),
								MyClubUtils.getGb2312Bytes(String.format("%06d", Integer.valueOf(groupAttr.getIndustry()))),
								groupAttr.getAuth_type() == 0);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    /**
     * Builds a one-byte mask of the group criteria that are present. Interests plus a city list
     * give 0x01 | 0x04 = 0x05, and a non-empty name adds 0x10. The name comes from the query's
     * user-name field.
     */
    public boolean queryGroup(QueryCondParcel pQueryData) // 0x0052
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
		{
			List<Integer> cityArr = pQueryData.getCityCodeList();
			List<Integer> vehTypeArr = pQueryData.getVehTypeCodeList();
			List<Integer> interestArr = pQueryData.getInterestCodeList();
			List<Integer> industryArr = pQueryData.getIndustryCodeList();
			
			if (cityArr  == null)  { cityArr = new ArrayList<Integer>(); }
			if (vehTypeArr  == null)  { vehTypeArr = new ArrayList<Integer>(); }
			if (interestArr == null) { interestArr = new ArrayList<Integer>(); }
			if (industryArr == null) { industryArr = new ArrayList<Integer>(); }
			
			byte byEnabledQueryAttrStruct = 0x00;                         // 00000001b：开始按兴趣爱好查找
			if (interestArr.size() > 0)                             { byEnabledQueryAttrStruct = 0x01; }
			if (vehTypeArr.size() > 0)                                  { byEnabledQueryAttrStruct |= 0x02; }  // 00000010b：开始按车辆类型查找
			if (cityArr.size() > 0)                                     { byEnabledQueryAttrStruct |= 0x04; }  // 00000100b：开始按城市查找
			if (industryArr.size() > 0)                                 { byEnabledQueryAttrStruct |= 0x08; }  // 00001000b：开始按行业查找
			
			String szGroupName = pQueryData.getUserName();
			if (szGroupName == null) { szGroupName = ""; }
			if (!TextUtils.isEmpty(szGroupName))                              { byEnabledQueryAttrStruct |= 0x10; }  // 00010000b：开始按群组名称查找
			
			PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.queryGroup(82, MyClubUtils.getGb2312Bytes(m_strUserId),
							   byEnabledQueryAttrStruct,
							   MyClubUtils.getGb2312Bytes(pQueryData.getUserName()),
							   pQueryData.getInterestCodeList(),
							   pQueryData.getVehTypeCodeList(),
							   pQueryData.getCityCodeList(),
							   pQueryData.getIndustryCodeList());
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
		}
    	
    	return bRet;
    }
    
    public boolean queryGroupAttr(int iGroupID) // 0x0053
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.queryGroupAttr(83, MyClubUtils.getGb2312Bytes(m_strUserId), iGroupID);
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    public boolean requestJoinGroup(int iGroupID, String strAdditionalInfo) // 0x0054
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		// A missing note becomes an empty string before encoding.
    		if (strAdditionalInfo == null) { strAdditionalInfo = ""; }
    		
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.requestJoinGroup(84, MyClubUtils.getGb2312Bytes(m_strUserId),
									 MyClubUtils.getGb2312Bytes(getSelfNickname()),
									 iGroupID,
									 MyClubUtils.getGb2312Bytes(strAdditionalInfo));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    public boolean assessingJoinGroup(String strRequestUserID, int iGroupID, boolean bIsAgree, String strAddInfo) // 0x0055
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Answers a join request; bIsAgree carries the decision and strAddInfo travels with
			// it.
			pCmdGen.assessingJoinGroup(85, MyClubUtils.getGb2312Bytes(m_strUserId),
									   MyClubUtils.getGb2312Bytes(strRequestUserID),
									   iGroupID, bIsAgree,
									   MyClubUtils.getGb2312Bytes(strAddInfo));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    public boolean quitGroup(int iGroupID) // 0x0057
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Sends the own nickname so the server can announce the departure (case 87).
			pCmdGen.quitGroup(87, MyClubUtils.getGb2312Bytes(m_strUserId),
							  MyClubUtils.getGb2312Bytes(getSelfNickname()),
							  iGroupID);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    public boolean loginGroup(int iGroupID) // 0x0058
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The result comes back as case 88, with success or an error text.
			pCmdGen.loginGroup(88, MyClubUtils.getGb2312Bytes(m_strUserId), iGroupID);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    public boolean logoutGroup(int iGroupID) // 0x0059
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Unlike loginGroup, no reply is handled for this command.
			pCmdGen.logoutGroup(89, MyClubUtils.getGb2312Bytes(m_strUserId), iGroupID);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    public boolean sendGroupMsg(int iGroupID, String strMsg) // 0x005b
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Uses the stored m_strNickname, whereas join and quit use getSelfNickname.
			pCmdGen.sendGroupMsg(91, MyClubUtils.getGb2312Bytes(m_strUserId),
								 MyClubUtils.getGb2312Bytes(m_strNickname),
								 iGroupID,
								 MyClubUtils.getGb2312Bytes(strMsg));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    public boolean deleteGroup(int iGroupID) // 0x005c
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The result comes back as case 92, with success or an error text.
			pCmdGen.deleteGroup(92, MyClubUtils.getGb2312Bytes(m_strUserId), iGroupID);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    /**
     * Same field handling as createGroup, plus the group id of the group being changed.
     */
    public boolean updateGroupAttr(GroupInfoParcel groupAttr) // 0x005e
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && groupAttr != null && m_strUserId != null)
    	{
    		GroupBaseInfoParcel groupBaseInfo = groupAttr.getGroupBaseInfoParcel();
    		
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			pCmdGen.updateGroupAttr(94, MyClubUtils.getGb2312Bytes(m_strUserId),
								    groupBaseInfo.getGroupId(),
								    MyClubUtils.getGb2312Bytes(groupBaseInfo.getGroupName()),
								    MyClubUtils.getGb2312Bytes(groupAttr.getBrief()),
								    groupAttr.getInterest(),
								    MyClubUtils.getGb2312Bytes(String.format("%06d", Integer.valueOf(groupAttr.getRegion()))),
								    MyClubUtils.getGb2312Bytes(String.format("%06d", Integer.valueOf(groupAttr.getVehicle_code()))),
								    MyClubUtils.getGb2312Bytes(String.format("%06d", Integer.valueOf(groupAttr.getIndustry()))),
								    groupAttr.getAuth_type() == 0);
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    public boolean deleteGroupFriend(int iGroupID, String strDeletedUserId) // 0x005f
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// Removes another member from the group; the server reports it back as case 95.
			pCmdGen.deleteGroupFriend(95, MyClubUtils.getGb2312Bytes(m_strUserId), iGroupID, MyClubUtils.getGb2312Bytes(strDeletedUserId));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    public boolean getMyGroupList() // 0x0060
    {
    	boolean bRet = false;
    	
    	if (isMainTcpConnected() && m_strUserId != null)
    	{
    		PndCommandAssemble pCmdGen = new PndCommandAssemble(m_szDeviceId);
			// The reply, case 96, is sorted by group id before it is delivered.
			pCmdGen.getUserGroupList(96, MyClubUtils.getGb2312Bytes(m_strUserId));
			
			bRet = mMainTcpClient.sendData(pCmdGen.getPackageContent(), pCmdGen.getPackageLen());
    	}
    	
    	return bRet;
    }
    
    /**
     * Percent done for an active download: iStartPos*100/iAdvertIMGSize in integer arithmetic, so
     * 3000 of 8192 bytes gives 36. It returns -1 for an unknown id, a finished entry (skipped), a
     * zero size or a failed download. Reads happen while holding the list's monitor.
     */
    public int getProgressByAdvertId(int iAdvertId)
    {
        synchronized (m_vecDownLoadAdvertIMG)
        {
            int iProgress = -1;
            boolean bFind = false;
            for (StructPnd.StructDownLoadAdvertIMG obj : m_vecDownLoadAdvertIMG)
            {
                if (obj.bFinished) continue;
                if (obj.iAdvertId == iAdvertId)
                {
                    bFind = true;
                    if (obj.iAdvertIMGSize != 0 && !obj.bFailed)
                    {
                        iProgress = obj.iStartPos * 100 / obj.iAdvertIMGSize;
                    }
                    else
                    {
                        iProgress = -1;
                    }
                    break;
                }
            }
            if (bFind)
            {
            	return iProgress;
            }
            else
            {
            	return -1;
            }
        }
    }
    
    /**
     * Forgets all download entries.
     */
    public void clearDownLoadAdverts()
    {
    	if (m_vecDownLoadAdvertIMG != null)
		{
			m_vecDownLoadAdvertIMG.clear();
		}
    }
    
    /**
     * Body of mMainTcpThread, working through the singleton. It stops quietly if the instance or
     * client is missing or the socket cannot be opened. A connect failure reports a disconnect
     * message; on success it sends the auth request and starts the 60-second watchdog.
     */
    public Runnable mConnectMainServerRunable = new Runnable()
	{
		public void run()
		{
			if (SocketManager.get() == null)
			{
				return;
			}
			
			if (SocketManager.get().mMainTcpClient == null)
			{
				return;
			}
			
			if (!SocketManager.get().mMainTcpClient.openConnect())
			{
				return;
			}
			
			if (!SocketManager.get().mMainTcpClient.connect(SocketManager.get().m_strMainServerIp, SocketManager.get().m_iMainServerPort)) // connection mainServerIp and port
			{
				// A terminal that was already accepted (state 2) gets the network-disconnect text;
				// otherwise the not-connected text is used.
				if (SocketManager.get().isTerminalAuthed() == 2) // 网络不可用
				{
					mCallback.OnMainTcpDisconnect(mContext.getString(R.string.call_network_disconnect));
				}
				else
				{
					mCallback.OnMainTcpDisconnect(mContext.getString(R.string.call_not_connect));
				}
				return;
			}
			
			SocketManager.get().mainTerminalAuth();
			startAuthVerify();
		}
	};
		
	/**
	 * Auth watchdog: waits up to 60 seconds or until woken. A rejected state (1) closes the
	 * connection, while states 0 and 2 leave it alone. It then calls stopAuthVerify itself, so the
	 * loop makes a single pass.
	 */
	private Runnable mAuthVerifyRunnable = new Runnable()   // 连接验证
	{
		public void run()
		{
			while (!mIsAuthVerifyStop)
			{
				authVerifyWaitTime(1000 * 60);
				
				if (m_iAuthVerify == 1)  // 未通过，断开连接
				{
					if (mMainTcpClient != null)
					{
						mMainTcpClient.disConnect();
					}
				}
			
				stopAuthVerify();
			}
		}
	};

	/**
	 * Heartbeat loop: every 100 seconds it sends a keepalive and counts the periods that passed
	 * without a reply.
	 */
	private Runnable mKeepAliveRunnable = new Runnable()   // 维持心跳
	{
		public void run()
		{
			while (!mIsKeepAliveStop)
			{
				keepAliveWaitTime(1000 * 100);
				// A restart sets the flag back to false for the new thread, so an older thread
				// woken by the stop may see false. Comparing itself with mKeepAliveThread makes
				// that older thread exit anyway.
				if (mIsKeepAliveStop || Thread.currentThread() != mKeepAliveThread)
				{
					break;
				}
				
				// A sent heartbeat clears the reply flag, so the check below counts this period as
				// unanswered until case 1 of parseMessage arrives.
				if (sendKeepalive())
				{
					m_iKeepAliveCount++;
					m_bKeepAliveVerify = false;
				}
				
				if (!m_bKeepAliveVerify)
				{
					m_iWaitKeepAliveVerifyCount++;
				}
				
				// Trace: one missed period gives 100000, which is not above 180000; two give
				// 200000, which is, so the count is reset and the link is closed. Two consecutive
				// periods, about 200 seconds, with no reply drop the connection.
				if (m_iWaitKeepAliveVerifyCount * 1000 * 100 > 3 * 1000 * 60)
				{
					m_iWaitKeepAliveVerifyCount = 0;
				
					if (mMainTcpClient != null)
					{
						mMainTcpClient.disConnect();
					}
				}
			}
		}
	};
	
	/**
	 * Runnable that runAdvertIMGDownLoad starts on a new thread for each download request.
	 */
	public Runnable mDownLoadAdvertIMGRunable = new Runnable() 
	{ 
		public void run() 
		{
		}
	};
}
