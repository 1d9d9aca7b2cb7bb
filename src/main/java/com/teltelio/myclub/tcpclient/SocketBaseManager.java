/*
 * Holds the client-side state for connections to a main server and an SNS server. That state
 * covers server addresses, the signed-in user's id and nickname, phone and call-centre numbers,
 * GPS position, advert lists and a reconnect counter. Every field is protected and reached through
 * plain getters and setters, so subclasses or same-package code write the state and other code
 * reads it back. Getters hand out the stored references themselves, so a caller that edits a
 * returned list edits this object's list.
 */
package com.teltelio.myclub.tcpclient;

import android.content.Context;

import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.MessagesParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Fields without an initializer start at Java defaults (false, 0 or null), so getCallCenterNum,
 * getLocalPhoneNum and getAdvertDBVersion return null or 0 until something assigns them.
 */
public class SocketBaseManager implements CommandUtils {

	protected List<GroupInfoParcel> m_BasicGroupList;
	protected List<UserStatusInfoParcel> m_UserStatusList;
	protected boolean m_bInitiativeExit;
	protected Vector<StructPnd.StructGroupTypeCodeValues> m_vecGroupTypeCodeValues;
	protected StructPnd.StructGroupTypeVersionPeer m_GroupTypeVersion;
	protected int m_iGroupId;

    protected Context mContext = null;
    protected UserParcel m_pUserInfo = null;
    protected StructPnd.StructUserId m_pUserId = null;
    protected MessagesParcel m_pSysMsgInfo = null;
	protected StructPnd.StructMessageInfo m_pMSG;
	protected AddFriendParcel m_pAddFriend;
	protected String m_strFriendId;
	protected String m_strPicPath;
	/**
	 * Default main server host and port, kept until setMainTCPServerIp and setMainTCPServerPort
	 * replace them; the SNS pair below starts with the same values and is replaced by
	 * setSNSServerIp and setSNSPort.
	 */
	protected String m_strMainServerIp = "server.example";
	protected int m_iMainServerPort = 10000;
	protected String m_strSNSServerIp = "server.example";
	protected int m_iSNSServerPort = 10000;
	protected String m_strUserId = "";
	protected String m_strNickname = "";
	protected boolean m_bSNSLogin = false;
	protected boolean m_bDeviceIDGot = false;
	protected byte[] m_szDeviceId = new byte[16];
	
	protected boolean m_bReportedPhoneNum;
	protected String  m_strPhoneNum;
	protected String  m_strCallCenterNum;
	protected int     m_iReportLocsTimeSpan;
	protected int     m_iAdvertTriggerRange;
	protected int     m_iAdvertDBVersion;
	protected int     m_iAdvertIMGSize;
	protected long    m_ix;
	protected long    m_iy;
	protected boolean m_bGPSStatus = false;
	
	/**
	 * Because of this initial value, getPhoneVerify reports true on a new object until some code
	 * sets the field to false.
	 */
	protected boolean m_bPhoneVerifyPassed = true; //初始化设置true
	
	protected boolean m_bPhoneReportVerify;

	protected int 	m_iIndex;			//已发送广告的数量；

	protected int 	m_nReConnectNum;	//重连次数
	
	protected List<StructPnd.StructAdInfoMem> 	m_vecOffLineAdverts;	//离线广告列表
	protected List<StructPnd.StructAdInfoMem> 	m_vecOnlineAdverts;	//广告队列
	protected List<String> 					m_vecPresetMsgs;	//预置消息列表
	protected List<Integer> 				m_vecDelAdvertIDs;
	protected Vector<StructPnd.StructDownLoadAdvertIMG> 	m_vecDownLoadAdvertIMG;    //广告图片队列


	/**
	 * Of the lists, only m_vecOffLineAdverts and m_vecDownLoadAdvertIMG are created here. The other
	 * lists stay null until assigned, so their getters can return null.
	 */
	public SocketBaseManager() {
		//初始化标识位
		Arrays.fill(m_szDeviceId, (byte)0);
		m_iIndex = 0;

		// This class never increments the counter; setReConnectNum overwrites it with whatever
		// value the caller passes.
		m_nReConnectNum = 0;
		//队列初始化
		m_vecOffLineAdverts = new ArrayList<StructPnd.StructAdInfoMem>();
		m_vecDownLoadAdvertIMG = new Vector<StructPnd.StructDownLoadAdvertIMG>();
	}

	public boolean isInitiativeExit() {
		return m_bInitiativeExit;
	}

	public String getMainTCPServerIp() {
		return m_strMainServerIp;
	}

	public int getMainTCPServerPort() {
		return m_iMainServerPort;
	}

	public String getSNSServerIp() {
		return m_strSNSServerIp;
	}

	public int getSNSServerPort() {
		return m_iSNSServerPort;
	}

	public int getAdvertDBVersion() {
		return m_iAdvertDBVersion;
	}

	public String getLocalPhoneNum() {
		return m_strPhoneNum;
	}

	public String getCallCenterNum() {
		return m_strCallCenterNum;
	}

	public int getReportLocsTimeSpan() {
		return m_iReportLocsTimeSpan;
	}

	public int getAdvertTriggerRange() {
		return m_iAdvertTriggerRange;
	}

	/**
	 * Returns the list created in the constructor, so it is non-null unless the field is
	 * reassigned, and entries the caller adds or removes change this object's list.
	 */
	public List<StructPnd.StructAdInfoMem> getOffLineAdvertsList() {
		return m_vecOffLineAdverts;
	}

	public List<StructPnd.StructAdInfoMem> getOnlineAdvertsList() {
		return m_vecOnlineAdverts;
	}

	public List<Integer> getDelAdvertIdList() {
		return m_vecDelAdvertIDs;
	}

	public boolean getPhoneReportVerify() {
		return m_bPhoneReportVerify;
	}

	public int getReConnectNum() {
		return m_nReConnectNum;
	}

	public boolean getSNSLogin(){
		return m_bSNSLogin;
	}

	public UserParcel getUserInfo(){
		return m_pUserInfo;
	}

	public StructPnd.StructUserId getStructUserId() {
		return m_pUserId;
	}

	public MessagesParcel getSysMsgInfo(){
		return m_pSysMsgInfo;
	}

	public boolean getPhoneVerify() {
		return m_bPhoneVerifyPassed;
	}
	
	public List<UserStatusInfoParcel> getUserStatusList() {
		return m_UserStatusList;
	}
	public List<GroupInfoParcel> getBasicGroupList() {
		return m_BasicGroupList;
	}

    /**
     * Unlike getSelfNickname there is no null check here, so after setSelfUserID(null) this
     * returns null.
     */
    public String getUserId() {
        return m_strUserId;
    }

    /**
     * A null nickname is replaced by an empty string and stored back, so after
     * setSelfNickname(null) this returns "" and the field itself no longer holds null.
     */
    public String getSelfNickname() {
        if(m_strNickname == null) {
            m_strNickname = "";
        }

        return m_strNickname;
    }


	/**
	 * The string is stored as given with no format or null check, so setMainTCPServerIp(null)
	 * makes getMainTCPServerIp return null.
	 */
	public void setMainTCPServerIp(String strServerIp) {
		this.m_strMainServerIp = strServerIp;
	}

	public void setMainTCPServerPort(int iPort) {
		this.m_iMainServerPort = iPort;
	}

	public void setSNSServerIp(String strServerIp) {
		this.m_strSNSServerIp = strServerIp;
	}

	/**
	 * Writes m_iSNSServerPort, the field getSNSServerPort reads, despite the shorter method name.
	 */
	public void setSNSPort(int iPort) {
		this.m_iSNSServerPort = iPort;
	}

	public void setSelfUserID(String strUserId) {
		this.m_strUserId = strUserId;
	}

	public void setSelfNickname(String strNickname) {
		this.m_strNickname = strNickname;
	}

	public void setLocalPhoneNum(String strPhoneNum) {
		this.m_strPhoneNum = strPhoneNum;
	}

	/**
	 * All three values are written by one call, so a single update sets position and status
	 * together; this class has no getter for them, so only subclasses or same-package code can
	 * read them.
	 */
	public void setGPSLocs(long ix, long iy, boolean bGPSStatus) {
		this.m_ix = ix;
		this.m_iy = iy;
		this.m_bGPSStatus = bGPSStatus;
	}

	public void setAdvertPicPath(String strPicPath) {
		this.m_strPicPath = strPicPath;
	}

	public void setReConnectNum(int reConnectNum) {
		m_nReConnectNum = reConnectNum;
	}
}
