package com.teltelio.myclub;

import com.teltelio.myclub.IMyClubClientServiceCallBack;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.QueryCondParcel;
import com.teltelio.myclub.parcel.UserParcel;

interface IMyClubClientService {
	void registerCallback(IMyClubClientServiceCallBack cb);
	void unregisterCallback(IMyClubClientServiceCallBack cb);
	boolean isMainTcpConnected();
	boolean isMainTcpConnecting();
	void connectMainServer();
	int isTerminalAuth();
	boolean isLoginSNS();
	String getSelfUserId();
	UserParcel getSelfUserInfo();
	boolean loginSNS(boolean bIsHiding, boolean bIsSharingLoc);
	boolean logoutSNS();
	void requestAllFriendList();
	UserParcel getFriendUserInfo(String userId);
	boolean createOrUpdateSelfInfo(in UserParcel info);
	boolean requestUserInfo(String strUserId);
	boolean findUsersByNickName(String strNickName);
	boolean findNearbyUsers();
	boolean findCondByUsers(in QueryCondParcel pQueryData);
	boolean requestAddFriend(in UserParcel user, String message);
	boolean assessingAddFriendRequest(String requestUserId, String requestNickName, String message, boolean bIsAgree);
	boolean deleteFriend(String deletedUserId);
	boolean sendMsgToFriend(in String[] friendUserIds, String strMsg);
	boolean requestGroupFriendList(int nGroupId);
	boolean createGroup(in GroupInfoParcel value);
	boolean findGroup(in QueryCondParcel pQueryData);
	boolean requestGroupAttr(int nGroupId);
	boolean requestJoinGroup(int nGroupId, String strAdditionInfo);
	boolean assessingJoinGroup(String strRequestUserId, int nGroupId, boolean bIsAgree, String strAdditionInfo);
	boolean quitGroup(int groupId);
	boolean loginGroup(int groupId);
	boolean logoutGroup(int groupId);
	boolean sendGroupMsg(int nGroupId, String strMsg);
	boolean deleteGroup(int groupId);
	boolean updateGroupAttr(in GroupInfoParcel groupAttr);
	boolean deleteGroupFriend(int nGroupId, long deleteUserId);
	boolean getMyGroupList();
}
