/*
 * Holds process-wide flags that record whether new friend, system or group messages have arrived,
 * plus the group id of the latest group message. The single instance exists only between init and
 * unInit, and get returns null outside that window. The add methods only set flags; the setters
 * are the only way to clear them.
 */
package com.teltelio.myclub.message;

import com.teltelio.myclub.parcel.SystemMsgParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tcpclient.StructPnd;

import java.util.List;

public class SystemMsgLink implements CommandUtils {
    private static SystemMsgLink mInstance = null;
    private List<SystemMsgParcel> mMsgList = null;
    /**
     * Each pending-message flag stays true until it is cleared through its setter.
     */
    private boolean bFriendMsg = false;
    private boolean bSystemMsg = false;
    private boolean bGroupMsg = false;
    /**
     * Stays -1 until the first group message is added.
     */
    private long mGroupId = -1;

    public boolean isbGroupMsg() {
        return bGroupMsg;
    }

    public void setbGroupMsg(boolean bGroupMsg) {
        this.bGroupMsg = bGroupMsg;
    }

    public static void init() {
        if (mInstance == null) {
            mInstance = new SystemMsgLink();
        }
    }

    public static void unInit() {
        if (mInstance != null && mInstance.mMsgList != null) {
            mInstance.mMsgList.clear();
            mInstance.mMsgList = null;
        }
        mInstance = null;
    }

    public static SystemMsgLink get() {
        return mInstance;
    }

    public synchronized void add(SystemMsgParcel object) {
        // Type 1 counts as a friend message; every other type sets the system flag.
        if (object.getMsgType() == 1) {
            setFriendMsg(true);
        } else {
            setSystemMsg(true);
        }
    }

    public synchronized void add(StructPnd.StructGroupMessageInfo obj) {
        // Overwrites the previous group id, so only the latest group is remembered.
        mGroupId = obj.nGroupId;
        setbGroupMsg(true);
    }

    /** The group of the latest pending group message. */
    public long getGroupId() {
        return mGroupId;
    }

    public boolean isFriendMsg() {
        return bFriendMsg;
    }

    public boolean isSystemMsg() {
        return bSystemMsg;
    }

    public void setFriendMsg(boolean bHasMsg) {
        bFriendMsg = bHasMsg;
    }

    public void setSystemMsg(boolean bHasMsg) {
        bSystemMsg = bHasMsg;
    }
}
