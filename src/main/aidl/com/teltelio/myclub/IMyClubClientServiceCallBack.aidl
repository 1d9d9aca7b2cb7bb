package com.teltelio.myclub;

import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;

interface IMyClubClientServiceCallBack {
	void cbMsgSocketUpdate(int nCode);
	void cbMsgSocketDestInfo(in DestinationInfoParcel obj);
	void cbMsgSocketUserInfo(in UserParcel obj);
	void cbMsgSocketFindUserResult(in UserStatusInfoParcel[] status);
	void cbMsgSocketAddFriend(in AddFriendParcel obj);
	void cbMsgSocketDeleteFriend(String delFriendId);
	void cbMsgSocketFriendPOIInfo(in FriendPoiParcel obj);
	void cbMsgSocketCreateGroupSucc(int nGroupId);
	void cbMsgSocketGroupInfo(in GroupInfoParcel obj);
	void cbMsgFindGroupResult(in GroupInfoParcel[] groupInfo);
}
