/*
 * Holds the shared constants of the TCP client: server endpoint, field widths, timeouts, protocol
 * command codes, window message codes and small enumerations coded as bytes or ints. Every field
 * of an interface is implicitly public, static and final, so other classes read them as
 * CommandUtils.NAME or by implementing the interface. Being compile-time constants, they can also
 * serve as switch case labels, as PullParseHandler does with the enDataBase values. No methods or
 * state live here. Within one group a value must stay distinct, since a single switch cannot hold
 * two equal case labels.
 */
package com.teltelio.myclub.tcpclient;

public interface CommandUtils {
    boolean DBG = false;
    String SERVER_IP = "tcp.server.example";

    int SERVER_PORT = 10000;


    String TAG = "tcpclient";

    int BASE_INTEREST_VALUE = 101000;
    int BASE_VEHICLE_VALUE = 200100;
    int BASE_INDUSTRY_VALUE = 301000;
    int BASE_AGES_VALUE = 401000;
    int BASE_DATA_VALUE_100 = 100;
    int BASE_DATA_VALUE_1000 = 1000;

    /**
     * MAX_DATA_LEN is 4 * 1024 = 4096. MAX_UNSIGN_SHORT is 65535, the largest number a 2-byte
     * unsigned field can hold.
     */
    int MAX_DATA_LEN = 4 * 1024;
    int MAX_BYTE_LEN = 1;
    int MAX_SHORT_LEN = 2;
    int MAX_INTEGER_LEN = 4;
    int MAX_UNSIGN_SHORT = 0xffff;

    int MAX_LONG_LEN = 1;
    /**
     * These are charset names the standard Java charset lookup accepts. PullParseHandler.initRead
     * and initWrite take such a name as their CharType argument, and initWrite turns an unknown
     * name into a RuntimeException.
     */
    String CHAR_TYPE_GBK = "GBK";
    String CHAR_TYPE_GB2312 = "GB2312";
    String CHAR_TYPE_UTF8 = "UTF-8";
    int MAX_DEVICE_LEN = 16;
    int MAX_RECONNECT_COUNT = 5;
    int MAX_AUTH_TIME_LEN = 6;

    int MAX_CREATE_GROUP = 5;
    int MAX_BIRTH_LEN = 4;

    /**
     * 1000 * 100 = 100000, on the same scale as the WAIT_ timeouts further down.
     */
    int KEEP_ALIVE_TIME = 1000 * 100;
    byte VERSION_PRIMARY = 0;
    byte VERSION_UPDATE = 8;
    byte VERSION_MINOR = 9;

    /**
     * RESULT_ codes use 1 for success, while LOGIN_SUCCESS below uses 0. A status byte must
     * therefore be compared with the constant of its own group, never with a success code from
     * another group.
     */
    byte RESULT_SUCCESS = 1;
    byte RESULT_FAILED = 0;

    int CENTURY = 2000;

    int RECONN_SIG_MIN = 5;

    /**
     * The five base-unit widths sum to 1 + 1 + 2 + 2 + 2 = 8. A 2-byte length field tops out at
     * MAX_UNSIGN_SHORT.
     */
    int cmd_base_unit_len_iBeginBytes = 1;
    int cmd_base_unit_len_iCmdTypeBytes = 1;
    int cmd_base_unit_len_iDataLenBytes = 2;
    int cmd_base_unit_len_iSNBytes = 2;
    int cmd_base_unit_len_iVerifyCodeBytes = 2;

    /**
     * These are fixed widths of single data fields. Longitude and latitude take 5 each, and
     * date-time takes 6, the same as MAX_AUTH_TIME_LEN.
     */
    int cmd_data_unit_len_iOrderIdBytes = 4;
    int cmd_data_unit_len_iOrderStatusBytes = 1;
    int cmd_data_unit_len_iOrderLocStatusBytes = 1;
    int cmd_data_unit_len_iReachedLoadPtBytes = 1;
    int cmd_data_unit_len_iDriverRegStatusBytes = 1;
    int cmd_data_unit_len_iMobilePhoneBytes = 11;
    int cmd_data_unit_len_iDriverStatusBytes = 1;
    int cmd_data_unit_len_iDriverWorkModeBytes = 1;
    int cmd_data_unit_len_iLongitudeBytes = 5;
    int cmd_data_unit_len_iLatitudeBytes = 5;
    int cmd_data_unit_len_iSpeedBytes = 3;
    int cmd_data_unit_len_iAzimuthBytes = 2;
    int cmd_data_unit_len_iDateTimeBytes = 6;
    int cmd_data_unit_len_iDriverOrgIDBytes = 12;
    int cmd_data_unit_len_iDriverCodeBytes = 2;

    int cmd_data_unit_len_iVehicleCodeBytes = 15;
    int cmd_data_unit_len_iTimeSpanBytes = 2;
    int cmd_data_unit_len_iMileageBytes = 6;

    /**
     * A single length byte can count at most 255, which limits any value sized by it.
     */
    int cmd_data_unit_len_iLStringLenBytes = 1;
    int cmd_data_unit_len_iMsgDirBytes = 1;
    int cmd_data_unit_len_iSequenceNoBytes = 2;
    int cmd_data_unit_len_iMsgsTotalBytes = 1;
    int cmd_data_unit_len_iTotalCountBytes = 1;
    int cmd_data_unit_len_iSMSReplyStatusBytes = 1;

    /**
     * Data-type codes 1 to 4. PullParseHandler.writeTag switches on them to choose the root
     * element interest, vochice, industry or age; any other value gets no root element.
     */
    byte enDataBaseInterest = 1;
    byte enDataBaseVehicle = 2;
    byte enDataBaseIndustry = 3;
    byte enDataBaseAge = 4;

    byte SEX_MAN = 1;
    byte SEX_WOMAN = 0;
    byte LOGIN_SUCCESS = 0;
    byte LOGIN_FAILED = 1;
    byte TERMINAL_AUTH_SUCC = 2;
    byte TERMINAL_AUTH_FAIL = 1;
    byte TERMINAL_AUTH_UNKNOWN = 0;

    byte LOGIN_SHOW = 0;
    byte LOGIN_HIDE = 1;

    byte READED = 1;
    byte UNREAD = 0;

    byte enClicked = 1;
    byte enNavigated = 2;
    byte enCollection = 3;

    byte enAdTypeOnline = 0;
    byte enAdTypeStart = 2;
    byte enAdTypeCollection = 1;

    /**
     * Message kinds form one run of values from 0 to 20, with no gaps or repeats.
     */
    byte enAllMsg = 0;
    byte enReceiveMsg = 1;
    byte enSendMsg = 2;
    byte enSysMsg = 3;
    byte enSysMsgAdded = 4;
    byte enSysMsgAddRequest = 5;
    byte enSysMsgApproved = 6;
    byte enSysMsgRefused = 7;
    byte enSysMsgYApproved = 8;
    byte enSysMsgYRefused = 9;

    byte enSysGrpAdded = 10;
    byte enSysGrpAddRequest = 11;
    byte enSysGrpAddedPass = 12;
    byte enSysGrpApproved = 13;
    byte enSysGrpRefused = 14;
    byte enSysGrpYApproved = 15;
    byte enSysGrpYRefused = 16;

    byte enSysQuitGrp = 17;
    byte enSysDisbandGrp = 18;
    byte enSysKickGrpMy = 19;
    byte enSysKickGrp = 20;

    /**
     * WM_TOAST_MESSAGE sits at 0xFFFF, far outside the 0x01 to 0x4A range the other WM_ codes use.
     */
    int WM_TOAST_MESSAGE = 0xFFFF;

    /**
     * All command codes lie between 0x00 and 0x60, inside the positive range of a signed byte. A
     * new code of 0x80 or more would need a cast and would read back negative.
     */
    byte CMD_REPORT_PROTOCOL_VERSION = 0x0B;
    byte CMD_RECEIVE_CONFIRM_PROTOCOL = 0x0C;
    byte CMD_SYSTEM_INFO = 0x0A;
    byte CMD_BASE_DATA_VERSION = 0x07;
    byte CMD_BASE_DATA = 0x08;
    byte CMD_BASE_PARAM_DATA = 0x09;
    byte CMD_ADVERT_TRIGGER = 0x05;
    byte CMD_REPORT_LOCS_TIMESPAN = 0x04;
    byte CMD_TERMINAL_AUTH_VERIFY = 0x00;
    byte CMD_KEEP_ALIVE_VERIFY = 0x01;

    byte CMD_REPORT_LOCATION_INFO = 0x06;
    byte LOCS_SHARE = 0x01;
    byte LOCS_UNSHARE = 0x00;

    byte CMD_SNS_SERVERIP_PORT = 0x02;
    byte CMD_SNS_CALL_CENTER_NUMBER = 0x03;
    byte CMD_SNS_LOGIN_VERIFY = 0x30;
    byte CMD_SNS_LOGOUT = 0x35;

    byte CMD_NETWORK_LOGIN_UPDATE = 0x37;

    byte CMD_ALL_FRIEND_LIST = 0x40;
    byte CMD_FIND_USER_FOR_LOCATION = 0x42;
    byte CMD_FIND_USER_FOR_NICK = 0x41;
    byte CMD_REPORT_LOCATION_BY_PHONE = 0x20;
    byte CMD_FIND_USER_FOR_CONDITION = 0x48;

    byte CMD_REQ_USER_STATUS = 0x49;

    byte CMD_SEND_MSG_TO_FRIEND = 0x47;
    byte CMD_MESSAGE_CUSTOMIZED = 0x4A;
    byte CMD_SEND_POI_TO_FRIEND = 0x4B;

    byte CMD_PHONE_VERIFY = 0x36;
    byte CMD_DELETE_FRIEND = 0x45;

    byte CMD_ADD_FRIEND = 0x43;
    byte CMD_VERIFY_FRIEND = 0x44;
    byte CMD_NOTIFY_FRIEND = 0x46;

    byte CMD_LOGIN_GROUP = 0x58;
    byte CMD_LOGOUT_GROUP = 0x59;

    byte CMD_DELETE_GROUP_FRIEND = 0x5F;

    byte CMD_GROUP_FRIEND_LIST = 0x50;
    byte CMD_REQ_GROUP_ATTR = 0x53;
    byte CMD_GET_MY_GROUP_LIST = 0x60;

    byte CMD_NOTIFY_GROUP_UPDOWN = 0x5A;

    byte CMD_NOTIFY_GROUP_ADD_FRIEND = 0x56;
    byte CMD_NOTIFY_GROUP_DELETE_FRIEND = 0x5D;

    byte CMD_SEND_SYSTEM_MSG = 0x34;
    byte CMD_USER_ID = 0x33;
    byte CMD_USER_INFO = 0x32;

    byte CMD_ADVERT_IMAGE_SIZE = 0x12;
    byte CMD_REPORT_ADVERT_STATUS = 0x16;
    byte CMD_ADVERT_DELETE = 0x17;
    byte CMD_ADVERT_IMAGE_DOWNLOAD = 0x13;

    byte CMD_ADVERT_VERSION = 0x10;
    byte CMD_SERVER_ADVERT_LIST = 0x11;
    byte CMD_ADVERT_PUSH = 0x15;
    byte CMD_DESTINATION_PUSH = 0x21;

    byte CMD_SELF_USER_ID = 0x31;
    byte CMD_SEND_GROUP_MSG = 0x5b;
    byte CMD_FIND_GROUP = 0x52;
    byte CMD_VERIFY_ADD_GROUP = 0x55;
    byte CMD_REQ_ADVERT_IMAGE_BLOCK = 0x14;

    byte CMD_CREATE_GROUP = 0x51;

    byte CMD_JOIN_ADD_GROUP = 0x54;
    byte CMD_QUIT_GROUP = 0x57;

    byte CMD_DELETE_GROUP = 0x5C;
    byte CMD_UPDATE_GROUP_INFO = 0x5E;

    byte CMD_PHONE_REPORT_VERIFY = 0x22;

    /**
     * Window message codes are listed out of numeric order: WM_MAINTCPCONNECT (0x4A) and
     * WM_MAINTCPTERMINALAUTHSUCC (0x03) sit far from their neighbours. Scan the whole list before
     * picking a new value.
     */
    int WM_GPRSRASDIAL_FAIL = 0x0001;
    int WM_GPRSASDIAL_TIME_OUT = 0x0002;
    int WM_MAINTCPCONNECT = 0x004A;
    int WM_MAINTCPTERMINALAUTHFAIL = 0x0004;
    int WM_STARTTERMINALAUTH = 0x0005;
    int WM_KEEPALIVE_VERIFY = 0x0006;
    int WM_ACTIVEDISCONNECTED = 0x0007;
    int WM_SNSTCPTERMINALAUTHSUUC = 0x0008;
    int WM_SNSTCPTERMINALAUTHFAIL = 0x0009;
    int WM_MAINTCPDISCONNECT = 0x000A;
    int WM_SNSTCPDISCONNECT = 0x000B;
    int WM_SNSSERVERIPPORT = 0x000C;
    int WM_BASEDATA_NOTIFY = 0x000D;
    int WM_BASEPARAM_NOTIFY = 0x000E;
    int WM_SYSMESSAGE_NOTIFY = 0x000F;
    int WM_CALLCENTERNUM = 0x0010;
    int WM_ADVERTTRIGGERRANGE = 0x0011;
    int WM_REPORTLOCSTIEMSPAN = 0x0012;
    int WM_ADVERTVERSION = 0x0013;
    int WM_ADVERTLIST = 0x0014;
    int WM_ADVERTIMGSIZE = 0x0015;
    int WM_ADVERTIMGDOWNLOADFINISHED = 0x0016;
    int WM_ADVERTIMGDOWNLOADFAILED = 0x0017;
    int WM_ADVERTIMGDOWNLOADPROGRESS = 0x0018;
    int WM_ADVERTPUSH = 0x0019;
    int WM_ADVERTDEL = 0x001A;
    int WM_DESTINATIONPUSH = 0x001B;
    int WM_PHONEREPORTVERIFY = 0x001C;
    int WM_ALLFRIENDSTATUS = 0x001D;
    int WM_FINDUSERSBYNICKNAME = 0x001E;
    int WM_FINDNEARBYUSERS = 0x001F;
    int WM_GROUPFRIENDSTATUS = 0x0020;

    int WM_RECEIVEDSNSLOGINVERIFY = 0x0021;
    int WM_RECIEVEDUSERINFO = 0x0022;
    int WM_RECEIVEDUSERID = 0x0023;
    int WM_USERREGSUCCESS = 0x0024;
    int WM_USERREGFAILED = 0x0025;
    /**
     * 0x026 and 0x027 equal 0x26 and 0x27 (38 and 39); the extra leading zero changes nothing.
     */
    int WM_WEBREGISTER = 0x026;
    int WM_WEBUSERUPDATE = 0x027;
    int WM_PHONEVERIFYFAILED = 0x28;
    int WM_SYSINFO = 0x29;
    int WM_REQUESTADDFRIEND_NOTIFY = 0x2A;
    int WM_ASSESSINGFRIEND_NOTIFY = 0x2B;
    int WM_DELFRIENDVERIFY = 0x2C;
    int WM_FRIENDONOFFLINE = 0x2D;
    int WM_FRIENDMSG_NOTIFY = 0x2E;
    int WM_PRESETMSG_NOTIFY = 0x2F;
    int WM_FRIENDPHONECHANGE_NOTIFY = 0x30;

    int WM_GROUPCREATED_ERR_VERIFY = 0x31;
    int WM_GROUPCREATED_SUCC_VERIFY = 0x32;
    int WM_GROUPATTR_NOTIFY = 0x34;
    int WM_REQUESTJOINGROUP_NOTIFY = 0x35;
    int WM_DASSESSINGJOINGROUP_NOTIFY = 0x36;
    int WM_EXITGROUP_NOTIFY = 0x38;
    int WM_LOGINGROUP_SUCC_VERIFY = 0x39;
    int WM_LOGINGROUP_ERR_VERIFY = 0x3A;

    int WM_GROUPMSG_NOTIFY = 0x3B;
    int WM_DELGROUP_NOTIFY = 0x3C;
    int WM_GROUPFRIEND_ONOFFLINE_NOTIFY = 0x3D;
    int WM_GROUPDELED_SUCC_VERIFY = 0x3E;
    int WM_GROUPDELED_ERR_VERIFY = 0x3F;

    int WM_GROUPATTRUPDATE_SUCC_VERIFY = 0x40;
    int WM_GROUPATTRUPDATE_ERR_VERIFY = 0x41;

    int WM_GROUPLIST_NOTIFY = 0x33;

    int WM_DELGROUPMEMBER_NOTIFY = 0x42;
    int WM_NEWGROUPMEMBER_NOTIFY = 0x37;

    int WM_UPDATE_LIST = 0x44;

    int WM_FRIEND_POI = 0x44;

    int WM_STOP_WAITING = 0x47;

    int WM_PHONENUMGOT = 0x46;

    int WM_GETSELFGROUPLIST_NOTIFY = 0x43;

    /**
     * The uppercase 0X prefix is the same hexadecimal notation as 0x.
     */
    int WM_NODEFINE = 0X48;
    int WM_NETWORK_OFF = 0X49;
    int WM_MAINTCPTERMINALAUTHSUCC = 0X03;
    int WM_SIMISVALID = 0X45;
    /**
     * 10000 * 4 = 40000, the same number as WAIT_DATA_TIMEOUT.
     */
    int REPORT_LOC_TIME = 10000 * 4;


    int RECONNECT_INTERV_TIMEOUT = 1000 * 30;


    int EXPIRED_DATA_CLEAN_INTERV = 10;

    /**
     * WAIT_KEEPALIVE_VERIFY_TIMEOUT and WAIT_NETWORK_TIMEOUT are both 180000, three times
     * WAIT_DEVICE_VERIFY_TIMEOUT.
     */
    int WAIT_DATA_TIMEOUT = 40000;
    int WAIT_DEVICE_VERIFY_TIMEOUT = 60000;
    int WAIT_KEEPALIVE_VERIFY_TIMEOUT = 180000;
    int WAIT_NETWORK_TIMEOUT = 180000;

    /**
     * WNT_NoNotify uses -1 so it stays apart from the notification kinds 0 to 3.
     */
    byte WNT_NoNotify = -1;
    byte WNT_ADVERT = 0;
    byte WNT_NARMAL_MSG = 1;
    byte WNT_SYS_MSG = 2;
    byte WNT_GROUP_MSG = 3;
    /**
     * The group sets reuse the values 1 to 3 (GroupCurrent and GroupInterest are both 1), so each
     * set means something only against the field it was defined for.
     */
    byte OFFLINE = 0;
    byte ONLINE = 1;
    byte GroupJoin = 3;
    byte GroupCurrent = 1;
    byte GroupInterest = 1;
    byte GroupVehicle = 3;
    byte GroupRegion = 2;
    byte GroupMySelf = 2;

    /**
     * Query kinds 1 to 3 equal GroupInterest, GroupRegion and GroupVehicle by value, and 4 is
     * added for searching by group name.
     */
    byte QueryByGroupName = 4;
    byte QueryByGroupInterest = 1;
    byte QueryByGroupVehicle = 3;
    byte QueryByGroupRegion = 2;

    byte APPROVE_OK = 1;
    byte APPROVE_DENY = 0;
    byte AUTH_PUBLIC = 0;
    byte AUTH_VERIFY = 1;
}
