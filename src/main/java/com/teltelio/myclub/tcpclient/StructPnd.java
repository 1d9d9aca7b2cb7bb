/*
 * Groups plain data holders that carry server payloads and in-memory state between the socket code
 * and its callbacks. They cover geo points, base parameters and paged base data, group operations,
 * messages and member status, adverts with their sub-points and image downloads, raw message
 * buffers and result records. The classes have public or package fields and no logic. The only
 * constructors create empty lists, so those list fields start empty rather than null.
 */
package com.teltelio.myclub.tcpclient;

import com.teltelio.myclub.parcel.UserStatusInfoParcel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StructPnd implements CommandUtils {

    public static class StructGeoPt {
        public String name;
        public double dX;
        public double dY;
    }

    public static class StructBaseParam{
        public byte nType;
        public String strCode;
    }

    public static class StructBaseData{
        public String strName;
        public int nCode;
    }

    public static class StructBaseDataInfo {
        public List<StructBaseData> mDataArray = null;
        public byte eDataType;
        public int nPage;				//页码
        /**
         * Creating the list here lets code add entries to a new instance without a null check.
         */
        public StructBaseDataInfo(){
            mDataArray = new ArrayList<StructBaseData>();
        }
    }

    public static class  StructGroupBasicOper {
        public int iGroupID;
        public String strUserID;
        public String strNickname;
        public Date tmTime;
        public boolean bIsPassed;
        public String strAdditionInfo;
    };

    public static class StructGroupMessageInfo{
        public int nGroupId;
        public String strGroupName;
        public StructMessageInfo MsgInfo;
    };

    /**
     * nMemberNum is a separate short that is not updated when entries are added to
     * GroupUserStateArray, so the count and the list size can differ.
     */
    public static class StructGroupUserStatusList{
        public int nGroupId;
        public short nMemberNum;
        public List<UserStatusInfoParcel> GroupUserStateArray;
        public StructGroupUserStatusList() {
            GroupUserStateArray = new ArrayList<UserStatusInfoParcel>();
        }
    };

    public static class StructGroupUserStatusInfo {
        public int nGroupId;
        public UserStatusInfoParcel GroupUserState;
    };

    public static class StructMessageInfo {
        public String strUserId;
        public String strNickName;
        public long lMsgId;
        public long tmTime;
        public short enMsgType;				//MessageType
        public boolean bIsRead;
        public String strMessage;
    };

    /**
     * Only the sub-advert list is created by the constructor; the ids and flag bytes start at 0,
     * including bUpdate by Java default, and the strings and times start at null and 0.
     */
    public static class StructAdInfoMem {
        public List<StructSubAdInfoMem> mSubAdList = null;
        public int nId = 0;
        public int nType = 0;
        public byte bUpdate;
        public byte bNavigated = 0;
        public byte bClicked = 0;		//是否已点击
        public byte bCollection = 0;    //是否收藏
        public byte bInvalid = 0;		//广告是否有效
        public String strTitle;
        public String strVoiceText;
        public String strPath;
        public String strDesc;
        public long ctCreateTime;
        public long ctInvalidTime;
        public long ctEffectTime;
        public long ctPushTime;
        public StructAdInfoMem(){
            mSubAdList = new ArrayList<StructSubAdInfoMem>();
        }
    };

    public static class StructSubAdInfoMem {
        public String strSubName;
        public long lX;
        public long lY;
    };

    public static class StructAdvertTrigger {
        public int iAdvertId;
        public boolean bIsTrigger; //是否已经触发
        public long   lx;
        public long   ly;
        public boolean bHalfSreen;
    };

    /**
     * Each instance allocates a 4096-byte and a 4088-byte array on creation, whatever the real
     * data size; m_iDataContentLen is kept apart from the array length and is not set by it.
     */
    public static class Message {
        public byte[] m_szOriginalData = new byte[4096];
        public short m_iVerifyCode;
        public byte m_iBegin;
        public byte m_iCmdType;
        public short m_iSN;
        public short m_iDataContentLen;
        public byte[] m_szDataContent = new byte[4088];
    };

    /**
     * A fresh instance has state 0 and both strings null, so it carries neither an id nor an error
     * until filled in.
     */
    public static class StructUserId {
        public String userId = null;
        public byte state = 0;
        public String errInfo = null;
    };

    /**
     * The fields have no access modifier, so only classes in this package can read or set them.
     */
    public static class  StructSnsServerAddress{
        String snsServerIp; //sns服务器的ip地址
        int snsServerPort; //sns服务器的端口号
    }

    /**
     * The byte length is stored next to the string rather than computed from it, and a fresh
     * instance holds null and 0.
     */
    public static class StructString{
        public String mValue = null;
        public int mByteLen = 0;
    }

    public static class StructGroupResult {
        public boolean bSucess;
        public String strError;
        public int nGroupId;
    };

    public static class StructDownLoadAdvertIMG {
        public int iAdvertId;
        public int iAdvertIMGSize;
        public int iStartPos;
        public int iBlockIndex;
        public boolean bFinished;
        public boolean bFailed;
    };

    public static class StructGroupTypeCode{
        public String strName;
        public short nCode;
    };

    public static class StructGroupTypeCodeValues{
        public short vecGroupTypeCodes;
        public short eGroupType;
    };

    /**
     * Unlike its siblings this class is not static, so creating one needs an enclosing StructPnd
     * instance, as in outer.new StructGroupTypeVersionPeer().
     */
    public  class StructGroupTypeVersionPeer{
        public short eGroupType;
        public int iVersion;
    };

    public static class StructDelUserResult {
        public boolean bSucess;
        public Date tmTime;
        public String delUserId;
    };
}
