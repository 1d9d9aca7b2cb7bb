/*
 * Declares the callbacks through which socket code hands server events to a listener. The events
 * cover connection loss and keep-alive, registration, terminal and phone verification, SNS login
 * and address, adverts and their images, and base parameters and data. They also cover user and
 * friend updates, messages, nearby or nickname searches, and group creation, login, update,
 * deletion, membership and messages. Every method returns void, so the caller gets nothing back
 * from a listener. Data arrives as parcel objects, as StructPnd holders, as plain strings, ints
 * and booleans, or not at all.
 */
package com.teltelio.myclub.tcpclient;

import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupBaseInfoParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.MessagesParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;

import java.util.List;

/**
 * Many callbacks take no arguments, for example OnMsgSocketAdvertList, OnMsgSocketFindUsersByNear
 * and OnMsgSocketCallCenterNumber, so they only signal that an event arrived. Group operations
 * come in pairs: the success method receives the int group id and the failure method receives an
 * error string, as with OnMsgSocketGroupLoginSucc and OnMsgSocketGroupLoginFailed.
 * OnMsgSocketGroupUserStatusList delivers a whole member list for one group, while
 * OnMsgSocketGroupUserStatus delivers a single member's change. OnMsgSocketPresetMsgNotify takes a
 * List<String>, the same type SocketBaseManager uses for m_vecPresetMsgs.
 */
public interface SocketManagerCallback {
	/**
	 * 连接断开message
	 */
	public void OnMsgSocketActiveDisConnected();

	/**
	 * 心跳验证message
	 */
	public void OnMsgSocketKeepAliveVerify();

	/**
	 * 注册成功的回调函数
	 */
	public void OnMsgSocketUserRegSucc();

	/**
	 * 注册失败的回调函数
	 */
	public void OnMsgSocketUserRegFailed(String errorInfo);

	/**
	 * 好友用户ID登录SNS服务器验证
	 */
	public void OnMsgSocketSnsLoginVerify(boolean verify);

	/**
	 * SNS服务器的地址和端口
	 */
	public void OnMsgSocketSnsServerIpPort(String strIp, int iPort);

	/**
	 * 用户自动上传相关信息的时间间隔
	 */
	public void OnMsgSocketReportLocTimeSpan();

	/**
	 * 收到用户ID
	 */
	public void OnMsgSocketRecvUserId(String userId);

	/**
	 * 广告位置触发范围
	 */
	public void OnMsgSocketAdvertTriggerRange();

	/**
	 * 广告列表信息
	 */
	public void OnMsgSocketAdvertList();

	/**
	 * 删除广告id
	 */
	public void OnMsgSocketAdvertDel();

	/**
	 * 广告推送
	 */
	public void OnMsgSocketAdvertPush();

	/**
	 * 广告版本
	 */
	public void OnMsgSocketAdvertVersion(int iVersion);

	/**
	 * 呼叫中心号码
	 */
	public void OnMsgSocketCallCenterNumber();

	/**
	 * 终端验证失败的回调函数
	 */
	public void OnMsgSocketTerminalAuthFailed();

	/**
	 * 终端验证成功的回调函数
	 */
	public void OnMsgSocketTerminalAuthSucc();

	/**
	 * 注册后消息
	 */
	public void OnMsgSocketWebRegister();

	/**
	 * 更新后消息
	 */
	public void OnMsgSocketWebUserUpdate();

	/**
	 * 获取手机号验证码的回调函数
	 */
	public void OnMsgSocketPhoneReportVerify(boolean verify);

	/**
	 * 手机号验证失败的回调函数
	 */
	public void OnMsgSocketPhoneVerifyFailed();

	/**
	 * 目的地信息
	 */
	public void OnMsgSocketDestInfo(DestinationInfoParcel pDestInfo);

	/**
	 * 基本参数信息
	 */
	public void OnMsgSocketBaseParam(StructPnd.StructBaseParam baseParam);

	/**
	 * 基本数据信息
	 */
	public void OnMsgSocketBaseData(StructPnd.StructBaseDataInfo sBaseDataInfo);


	/**
	 * 用户信息
	 */
	public void OnMsgSocketUserInfo(UserParcel pUserInfo);
	
	/**
	 * 所有好友的信息
	 */
	public void OnMsgSocketAllFriendList(List<UserStatusInfoParcel> listFriend);

	/**
	 * 通知某个好友的信息
	 */
	public void OnMsgSocketNotifyFriend(UserStatusInfoParcel pFriend);

	/**
	 * 删除好友
	 */
	public void OnMsgSocketDeleteFriend(String strFriendId);
	
	/**
	 * 系统信息
	 */
	public void OnMsgSocketSystemInfo(MessagesParcel pSysMsg);
	
	/**
	 * 添加好友对应的短信息
	 */
	public void OnMsgSocketRecvAddFriendNotify(AddFriendParcel pAddFriend);
	
	/**
	 * 添加好友对应的短信息
	 */
	public void OnMsgSocketAssessFriendNotify(AddFriendParcel pAddFriend);
	/***************************************************************************************/
	/************************            移动网关服务器            *************************/
	/***************************************************************************************/
	
	/**
	 * 发送消息对应的短信息
	 */
	public void OnMsgSocketMsgToFriend(MessagesParcel pSysMsg);

	/**
	 * 好友位置的短信息
	 */
	public void OnMsgSocketFriendPOI(FriendPoiParcel pFriendPOI);

	/**
	 * 系统短信息
	 */
	public void OnMsgSocketSystemMsg(MessagesParcel pSysMsg);

	/**
	 * 搜索附近的用户.
	 */
	public void OnMsgSocketFindUsersByNear();

	/**
	 * 搜索用户昵称用户
	 */
	public void OnMsgSocketFindUsersByNickName();
	
	/***************************************************************************************/
	/************************                  组管理                *************************/
	/***************************************************************************************/

	/**
	 * 用户已经加入到了某组
	 */
	public void OnMsgSocketGroupLoginSucc(int iGroupId);

	/**
	 * 用户登录组失败
	 */
	public void OnMsgSocketGroupLoginFailed(String strError);
	
	/**
	 * 群组更新成功
	 */
	public void OnMsgSocketGroupUpdateInfoSucc(int iGroupID);

	/**
	 *  更新群组信息申请发送失败
	 */
	public void OnMsgSocketGroupUpdateInfoFailed(String strError);

	/**
	 *  群组创建申请成功
	 */
	public void OnMsgSckUptGroupCreatedSucc(int iGroupID);

	/**
	 *  申请创建群组失败
	 */
	public void OnMsgSckUptGroupCreatedFailed(String strError);

	/**
	 *  某个群组的成员状态信息
	 */
	public void OnMsgSocketGroupUserStatusList(StructPnd.StructGroupUserStatusList sGroupUserStateInfos);

	/**
	 *  群组中成员状态更新消息
	 */
	public void OnMsgSocketGroupUserStatus(StructPnd.StructGroupUserStatusInfo sGroupUserStatusInfo);

	/**
	 *  删除群组成功
	 */
	public void OnMsgSocketGroupDeleteSucc(int iGroupID);

	/**
	 *  删除群组失败
	 */
	public void OnMsgSocketGroupDeleteFailed(String strError);

	/**
	 * 群组基本属性及成员信息
	 */
	public void OnMsgSocketGroupAttr(GroupInfoParcel pGrpInfo);

	/**
	 * 主服务器断开连接
	 */
	public void OnMainTcpDisconnect(String strInfo);

	/**
	 * 我的群组列表
	 */
	public void OnMsgSckUptMyGroupList(List<GroupBaseInfoParcel> pGroupInfoList);

	/**
	 * 群组消息
	 */
	public void OnMsgSocketGroupMessage(StructPnd.StructGroupMessageInfo sGroupMessageInfo);

	/**
	 * 群成员申请请求
	 */
	public void OnMsgSocketReqJoinGroupNotify(StructPnd.StructGroupBasicOper sGroupBasicOper);
	
	/**
	 * 加入群组申请的审批结果
	 */
	public void OnMsgSocketApprovalJoinGroupNotify(StructPnd.StructGroupBasicOper sGroupBasicOper);
	/**
	 * 新的群成员
	 */
	public void OnMsgSocketNewGroupMemberNotify(StructPnd.StructGroupBasicOper sGroupBasicOper);

	/**
	 * 删除群基本用户信息
	 */
	public void OnMsgSocketDelGroupFriend(StructPnd.StructGroupBasicOper sGroupBasicOper);

	/**
	 * 通知删除群成员
	 */
	public void OnMsgSocketNotifyGroupDelFriend(StructPnd.StructGroupBasicOper sGroupBasicOper);
	/**
	 * 退出组信息
	 */
	public void OnMsgSocketExitGroupNotify(StructPnd.StructGroupBasicOper sGroupBasicOper);

	/**
	 * 查找组信息
	 */
	public void OnMsgSocketFindGroupListNotify();

	/**
	 * 预置短消息
	 */
	public void OnMsgSocketPresetMsgNotify(List<String> listMsg);

	/**
	 * 广告图片下载完成
	 */
	public void OnMsgSocketAdvImgDownFinish();
}
