/*
 * Builds the byte layout of each outgoing command package by writing fields one after another into
 * a single shared CommandAssemble. Each builder sets the command type first, then writes fields at
 * byte offsets it tracks itself from each field's width, and ends with assembleCMD at the final
 * offset. Most builders begin with a 15-byte device code slot at offset 0; sendPOI is the one that
 * does not. Callers run one builder, then read the result through getPackageContent, getPackageLen
 * and getSendSN, which all delegate to that same assembler. Because every builder writes into that
 * one assembler field, read one build's result before starting another.
 */
package com.teltelio.myclub.tcpclient;

import java.util.Date;
import java.util.List;

/**
 * Holds one assembler and one device code for its whole lifetime. Every public builder writes into
 * that same assembler, so an instance serves one package at a time.
 */
public class PndCommandAssemble implements CommandUtils {
	/**
	 * This is the target of every builder and the source for every getter. It is created in both
	 * constructors and never reassigned in this class, so all reads go to the object the builders
	 * last wrote into.
	 */
	private CommandAssemble m_baseAssemble = null;
	
	//设备号
	private byte[] m_szDeviceCode = null;
	
	/**
	 * The 16-byte device code buffer is created here, but no caller fills it. Builders still copy
	 * from it into the 15-byte device slot of each package.
	 */
	public PndCommandAssemble() {
		m_baseAssemble = new CommandAssemble();
		m_szDeviceCode = new byte[16];
	}
	
	/**
	 * Copies the first 16 bytes of pszDeviceCode into a private buffer, so later changes to the
	 * caller's array do not reach the packages. A null argument throws NullPointerException. An
	 * array shorter than 16 throws ArrayIndexOutOfBoundsException at the first missing index.
	 * Bytes beyond index 15 are ignored.
	 */
	public PndCommandAssemble(byte[] pszDeviceCode) {
		m_baseAssemble = new CommandAssemble();
		m_szDeviceCode = new byte[16];
		
		for (int i=0; i < 16; ++i) {
			m_szDeviceCode[i] = pszDeviceCode[i];
		}
	}
			
	//获取组装后的数据
	public byte[] getPackageContent() {
		// Delegates to the assembler. Call it after a builder method, because builders only write
		// into the assembler and return nothing.
		return m_baseAssemble.getPackageContent();
	}
	
	//获取组装后的数据的长度
	public int getPackageLen() {
		// Returns the length as the assembler reports it; this class does not recompute it from
		// the offsets it tracks.
		return m_baseAssemble.getPackageLen();
	}
	
	public int getSendSN() {
		// Returns the sequence number held by the assembler. No method in this class sets or
		// advances it.
		return m_baseAssemble.getSendSN();
	}
	
	//终端鉴权
	public void terminalAuth(int nCommandType) {
		// Layout is the device code at 0–14 and the date-time at 15–20, so the end marker is
		// written at offset 21.
		int nPos = 0;
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		//添加系统时间（6字节）
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//获取SNS服务器地址
	public void requestSNSServerAddress(int nCommandType) {
		// Carries only the device code, so the end marker lands at offset 15.
		// requestCallCenterNumber, requestAdverVersion, requestAdvertList, requestSelfUserID and
		// requestDefaultMessage build this same shape and differ only by nCommandType.
		int nPos = 0;
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求呼叫中心号码
	public void requestCallCenterNumber(int nCommandType) {
		// Same shape as requestSNSServerAddress; the caller's nCommandType is the only thing that
		// tells the two packages apart.
		int nPos = 0;
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	 //发送位置坐标
	public void sendLocs(int nCommandType, long ix, long iy) {
		// ix goes at offset 15 and iy at 19, four bytes each, then the date-time at 23–28 and the
		// end marker at 29. The long arguments are handed to assembleInt as they are, while
		// reportLocsByPhone and findNearbyUsers narrow them to int first.
		int nPos = 0;

		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);

		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		//添加车辆纬度
		m_baseAssemble.assembleInt(nPos, ix);
		nPos += 4;
		
		//添加车辆经度
		m_baseAssemble.assembleInt(nPos, iy);
		nPos += 4;

		//添加 系统时间（6字节）
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//终端信息上传
	public void deviceInfoReport(int nCommandType, int nDeviceType, 
								 byte[] pszDeviceOwner, byte[] pszDeviceOrgans) {
		// Offsets depend on the string lengths. With a 5-byte owner and a 7-byte organ name, the
		// type byte sits at 15, the owner spans 16–21, the organ 22–29, and the end marker goes at
		// 30. Neither array is null-checked, so a null one throws NullPointerException after
		// earlier fields are already written.
		int nPos = 0;
		int nLen = 0;

		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);

		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		//添加设备类型
		m_baseAssemble.assembleByte((byte) nDeviceType, nPos);
		// The (byte) cast above keeps only the low 8 bits of nDeviceType, so 300 would be written
		// as 44. Only values within one byte's range survive unchanged.
		nPos += 1;//设备的类型
		
		//添加设备拥有者（字符串）
		nLen = pszDeviceOwner.length;
		m_baseAssemble.assembleLString(pszDeviceOwner, nPos, nLen);
		// Every length-bearing string advances the offset by its length plus one byte; this class
		// assumes that is the width assembleLString fills. All later offsets in every builder
		// depend on that same rule.
		nPos += nLen + 1;
		
		//添加设备的所属机构（字符串）
		nLen = pszDeviceOrgans.length;
		m_baseAssemble.assembleLString(pszDeviceOrgans, nPos, nLen);
		nPos += nLen + 1;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求基础参数数据
	public void requestBaseParaData(int nCommandType, int nParamType) {
		// Writes the device code plus one parameter-type byte, so the end marker is always at
		// offset 16. nParamType keeps only its low 8 bits.
		int nPos = 0;
		int nLen = 0;

		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);

		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		//参数类型
		m_baseAssemble.assembleByte((byte) nParamType, nPos);
		nPos += 1;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//上报协议版本号
	public void reportProtocolVersion(int nCommandType, byte primaryVer, byte minorVer, byte updateVer) {
		// The three version bytes follow the device code in the order primary, minor, update, at
		// offsets 15, 16 and 17; the end marker goes at 18.
		int nPos = 0;

		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);

		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		m_baseAssemble.assembleByte(primaryVer, nPos);
		++nPos;

		m_baseAssemble.assembleByte(minorVer, nPos);
		++nPos;

		m_baseAssemble.assembleByte(updateVer, nPos);
		++nPos;
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求广告列表版本
	public void requestAdverVersion(int nCommandType) {
		int nPos = 0;
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求广告列表
	public void requestAdvertList(int nCommandType) {
		int nPos = 0;
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}
	
	//请求广告图片大小
	public void requestAdvertImgSize(int nCommandType, int iAdvertId) {
		// The advert id fills offsets 15–18 and the end marker goes at 19. requestDownAdvertImg
		// builds this identical layout under another command type.
		int nPos = 0;
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		m_baseAssemble.assembleInt(nPos, iAdvertId);
		nPos += 4;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求下载广告图片
	public void requestDownAdvertImg(int nCommandType, int iAdvertId) {
		// Byte for byte the same layout as requestAdvertImgSize; only nCommandType differs.
		int nPos = 0;
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		m_baseAssemble.assembleInt(nPos, iAdvertId);
		nPos += 4;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求广告图片数据块
	public void requestAdvertImgBlock(int nCommandType, int iAdvertId, int iStartPos, int iBlockSize) {
		// Three four-byte ints follow the device code: the advert id at 15, the start position at
		// 19 and the block size at 23, with the end marker at 27. Both the start and the size are
		// passed through as given, with no range check against each other.
		int nPos = 0;
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		m_baseAssemble.assembleInt(nPos, iAdvertId);
		nPos += 4;
		
		m_baseAssemble.assembleInt(nPos, iStartPos);
		nPos += 4;
		
		m_baseAssemble.assembleInt(nPos, iBlockSize);
		nPos += 4;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//汇报广告展现状态
	public void reportAdvertStatus(int nCommandType, int iAdvertId, int iAdvertStatus) {
		// The advert id fills 15–18. The status, cut to its low 8 bits, sits at 19, and the end
		// marker goes at 20.
		int nPos = 0;
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, 15);
		nPos += 15;
		
		//添加广告ID
		m_baseAssemble.assembleInt(nPos, iAdvertId);
		nPos += 4;
		
		//添加广告状态
		m_baseAssemble.assembleByte((byte) iAdvertStatus, nPos);
		nPos += 1;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//汇报用户手机位置
	public void reportLocsByPhone(int nCommandType, byte[] pszUserID, long ix, long iy) {
		// A null user id returns before setCmdType, so no field is written and the assembler is
		// left exactly as the previous build left it.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null) {
			return;
		}
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		// This assigns rather than adds. It matches nPos += nLen + 1 only because nPos is exactly
		// 15 at this point; an 8-byte user id, for example, gives 8 + 1 + 15 = 24. Any field
		// inserted before the user id would need this line changed as well, and the same holds for
		// every builder below that uses this form.
		nPos = nLen + 1 + 15;
		
		//添加车辆纬度
		nLen = 4;
		// ix and iy are narrowed to int before being written, so values outside the int range keep
		// only their low 32 bits.
		m_baseAssemble.assembleInt(nPos, (int)ix);
		nPos += nLen;
		
		//添加车辆经度
		nLen = 4;
		m_baseAssemble.assembleInt(nPos, (int)iy);
		nPos += nLen;

		//添加系统时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}

	//发送POI
	public void sendPOI(int nCommandType, byte[] pszUserID, byte[] pszUserNick, byte[] pszFriendUserId,
			            long id, byte[] pszName, byte[] pszPhone, byte[] pszAddr, 
			            byte[] pszDesc, long cx, long cy) {
		// Unlike the other builders, this one writes no device code: the sender's user id starts
		// at offset 0. None of the eight byte arrays is null-checked, so a null one throws
		// NullPointerException when its length is read, after setCmdType has already run.
		int nPos = 0;
		int nLen = 0;

		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加发送者用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos += nLen + 1;
		
		//添加发送者 昵称
		nLen = pszUserNick.length;
		m_baseAssemble.assembleLString(pszUserNick, nPos, nLen);
		nPos += nLen + 1;

		//添加接受者用户账号
		nLen = pszFriendUserId.length;
		m_baseAssemble.assembleLString(pszFriendUserId, nPos, nLen);
		nPos += nLen + 1;
		
		//poiId 收藏地点id
		nLen = 4;
		// id is passed as a long but four bytes are reserved for it, and the same holds for cx and
		// cy below. cx is written before cy.
		m_baseAssemble.assembleInt(nPos, id);
		nPos += nLen;
		
		//收藏地点name
		nLen = pszName.length;
		m_baseAssemble.assembleLString(pszName, nPos, nLen);
		nPos += nLen + 1;
		
		//收藏地点电话
		nLen = pszPhone.length;
		m_baseAssemble.assembleLString(pszPhone, nPos, nLen);
		nPos += nLen + 1;
		
		//收藏地点addr
		nLen = pszAddr.length;
		m_baseAssemble.assembleLString(pszAddr, nPos, nLen);
		nPos += nLen + 1;
		
		//收藏desc
		nLen = pszDesc.length;
		m_baseAssemble.assembleLString(pszDesc, nPos, nLen);
		nPos += nLen + 1;
		
		//收藏经度
		nLen = 4;
		m_baseAssemble.assembleInt(nPos, cx);
		nPos += nLen;
		
		//收藏纬度
		nLen = 4;
		m_baseAssemble.assembleInt(nPos, cy);
		nPos += nLen;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//上报手机本地电话
	public void reportLocalPhone(int nCommandType, byte[] pszUserID, byte[] pszPhone) {
		// Both arrays are checked before any write, so an early return leaves the assembler
		// untouched.
		int nPos = 0;
		int nLen = 0;
		
		if (pszUserID == null || pszPhone == null) {
			return;
		}
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		// Absolute assignment equal to 15 + user id length + 1, relying on the device code having
		// just filled offsets 0–14.
		nPos = nLen + 1 + 15;
		
		//添加 本地手机号码 
		nLen = pszPhone.length;
		m_baseAssemble.assembleLString(pszPhone, nPos, nLen);
		// With a 6-byte user id and an 11-byte phone, the phone starts at 22, the time fills 34–39
		// and the end marker sits at 40.
		nPos += 1 + nLen;
		
		//添加系统时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//SNS服务登陆
	public void snsLogin(int nCommandType, byte[] pszUserID, boolean bIsHiding, boolean bIsSharingLoc) {
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null) {
			return;
		}
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;

		byte byValue;
		
		//添加是否隐身标志
		byValue = (byte) (bIsHiding ? 1 : 0);
		// bIsHiding true writes 1 and false writes 0. The byte sits at 15 + user id length + 1.
		m_baseAssemble.assembleByte(byValue, nPos);
		nPos += 1;
		
		//添加是否同步位置信息
		byValue = (byte) (bIsSharingLoc ? 0 : 1);
		// The sharing flag uses the opposite mapping from the hiding flag: bIsSharingLoc true
		// writes 0 and false writes 1. Callers must not assume that 1 means enabled for both
		// bytes.
		m_baseAssemble.assembleByte(byValue, nPos);
		nPos += 1;

		//添加系统时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}
	
	//SNS服务注销
	public void snsLogout(int nCommandType, byte[] pszUserID) {
		// A null user id returns before any write. With a 10-byte id, the time starts at 26 and
		// the end marker lands at 15 + 11 + 6 = 32.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null) {
			return;
		}
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;

		//添加系统时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}
	
	//上报用户信息
	public void reportSelfInfo(int nCommandType, byte[] pszNickname, byte[] pszUserName, byte[] pszPhone,
								  Date tmBirthday, byte[] pszVehicleNo, byte[] pszMailbox, byte[] pszBrief, 
								  List<Integer> InterestArray, byte[] pszGroupRegion, 
								  byte[] pszGroupVehicle, byte[] pszGroupIndustry, 
								  boolean bMale, boolean bIsPublic ) {
		// Six byte arrays are null-checked before writing. pszGroupVehicle and InterestArray are
		// dereferenced without a check, so a null one throws partway through, after earlier fields
		// have been written. The field order also differs from the parameter order.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszNickname == null || pszUserName == null || pszPhone == null
			|| pszBrief == null || pszVehicleNo == null || pszMailbox == null) {
			return;
		}
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加昵称
		nLen = pszNickname.length;
		m_baseAssemble.assembleLString(pszNickname, nPos, nLen);
		// Same absolute assignment as in the other builders: 15 + nickname length + 1.
		nPos = nLen + 1 + 15;
		
		//添加用户姓名
		nLen = pszUserName.length;
		m_baseAssemble.assembleLString(pszUserName, nPos, nLen);
		nPos += nLen + 1;
		
		//添加电话
		nLen = pszPhone.length;
		m_baseAssemble.assembleLString(pszPhone, nPos, nLen);
		nPos += nLen + 1;
		
		//添加性别
		m_baseAssemble.assembleByte((byte)(bMale ? 1:0), nPos);
		nPos += 1;
		
		//添加生日（4字节）
		m_baseAssemble.assembleBirthday(tmBirthday, nPos);
		// Four bytes are reserved for the birthday; how the Date is packed into them is left to
		// assembleBirthday.
		nPos += 4;
		
		//添加车架号,目前为空
		nLen = 0;
		// Passes null with length 0 and still advances the offset by one byte, so an empty string
		// field costs one byte in this layout.
		m_baseAssemble.assembleLString(null, nPos, nLen);
		nPos += nLen + 1;
		
		//添加车牌号
		nLen = pszVehicleNo.length;
		m_baseAssemble.assembleLString(pszVehicleNo, nPos, nLen);
		nPos += nLen + 1;
		
		//添加用户邮箱
		nLen = pszMailbox.length;
		m_baseAssemble.assembleLString(pszMailbox, nPos, nLen);
		nPos += nLen + 1;
		
		//添加个性签名
		nLen = pszBrief.length;
		m_baseAssemble.assembleLString(pszBrief, nPos, nLen);
		nPos += nLen + 1;

		//添加隐身标志
		m_baseAssemble.assembleByte((byte) (bIsPublic ? 0 : 1), nPos);
		// bIsPublic true writes 0 and false writes 1, so this byte is set only when the profile is
		// not public.
		nPos += 1;
		
		//添加系统时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
		
		//添加用户车辆品牌
		nLen = pszGroupVehicle.length;
		// The vehicle-brand bytes are copied at the array's own length, and the offset advances by
		// exactly that length, without the extra byte that length-bearing strings get. The reader
		// therefore has to know this field's size from elsewhere.
		m_baseAssemble.assembleByteArray(pszGroupVehicle, nPos, nLen);
		nPos += nLen;
		
		//添加兴趣
		m_baseAssemble.assembleUIntArray(InterestArray, nPos);
		//1字节个数 + 每项6字节
		nPos += 1 + (InterestArray.size()) * 6;

		//添加行业
		nLen = 6;
		// Written after the interest list, so its offset depends on the list size: three interests
		// add 1 + 3 × 6 = 19 bytes ahead of it. Six bytes are reserved whatever the length of
		// pszGroupIndustry.
		m_baseAssemble.assembleByteArray(pszGroupIndustry, nPos, nLen);
		nPos += nLen;
		
		//添加地区
		nLen = 6;
		// Region is written last, after vehicle, interests and industry, although it is the first
		// of the three group parameters in the signature.
		m_baseAssemble.assembleByteArray(pszGroupRegion, nPos, nLen);
		nPos += nLen;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//手机服务登录
	public void phoneAuth(int nCommandType, byte[] pszPhoneNum) {
		// pszPhoneNum is not null-checked, so a null one throws NullPointerException after
		// setCmdType has run. An 11-byte number puts the end marker at 15 + 11 + 1 = 27.
		int nPos = 0;
		int nLen = 0;
		
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加手机号码
		nLen = pszPhoneNum.length;
		m_baseAssemble.assembleLString(pszPhoneNum, nPos, nLen);
		nPos = nLen + 1 + 15;
	
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求用户信息
	public void requestUserInfo(int nCommandType, byte[] pszUserID, byte[] pszRequestedUserId) {
		// Both ids are checked before any write. The caller's own id comes before the requested
		// id, and each takes its length plus one byte.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null || pszRequestedUserId == null) {
			return;
		}
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加被请求用户账号
		nLen = pszRequestedUserId.length;
		m_baseAssemble.assembleLString(pszRequestedUserId, nPos, nLen);
		nPos += nLen + 1;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求自己的用户号
	public void requestSelfUserID(int nCommandType) {
		// Carries only the device code, so the end marker goes at offset 15.
		int nPos = 0;
		int nLen = 0;
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}
	
	//请求用户所有的关注列表
	public void requestAllFriendList(int nCommandType, byte[] pszUserID) {
		// Writes the device code, then the user id. A null id returns before any write.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null) {
			return;
		}
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}

	//根据某用户的昵称寻找用户
	public void findUsersByNickName(int nCommandType, byte[] pszUserID,  byte[] pszNickname) {
		// The nickname keyword follows the user id. A 4-byte id and a 6-byte keyword put the
		// keyword at 20 and the end marker at 27.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null || pszNickname == null) {
			return;
		}
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加用户昵称关键字
		nLen = pszNickname.length;
		m_baseAssemble.assembleLString(pszNickname, nPos, nLen);
		nPos += nLen + 1;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}
	
	//根据某用户的 附近位置寻找周围用户
	public void findNearbyUsers(int nCommandType, byte[] pszUserID, long ix, long iy) {
		// Like reportLocsByPhone but without the date-time. ix and iy are narrowed to int and take
		// four bytes each after the user id.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null) {
			return;
		}
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加车辆纬度
		nLen = 4;
		m_baseAssemble.assembleInt(nPos, (int)ix);
		nPos += nLen;
		
		//添加车辆经度
		nLen = 4;
		m_baseAssemble.assembleInt(nPos, (int)iy);
		nPos += nLen;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}
	
	//请求添加好友
	public void requestAddFriend(int nCommandType, byte[] pszUserID, byte[] pszNickname, 
								 byte[] pszFriendUserID, byte[] pszReason) {
		// All four arrays are checked before any write. The order is own id, own nickname, friend
		// id, reason, then the date-time, and each string takes its length plus one byte.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null || pszNickname == null
			|| pszFriendUserID == null || pszReason == null) {
			return;
		}
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加用户昵称
		nLen = pszNickname.length;
		m_baseAssemble.assembleLString(pszNickname, nPos, nLen);
		nPos += nLen + 1;
		
		//添加对方用户账号
		nLen = pszFriendUserID.length;
		m_baseAssemble.assembleLString(pszFriendUserID, nPos, nLen);
		nPos += nLen + 1;
		
		//添加原因
		nLen = pszReason.length;
		m_baseAssemble.assembleLString(pszReason, nPos, nLen);
		nPos += nLen + 1;

		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}
	
	//请求评估添加好友请求
	public void assessingAddFriendRequest(int nCommandType, byte[] pszUserID, byte[] pszNickname,
										  byte[] pszRequestUserID, byte[] pszRemark, boolean bIsAgree) {
		// The agree byte is written between the requester's id and the remark, which is the
		// reverse of the parameter order, where pszRemark comes before bIsAgree. The byte is 1
		// only when bIsAgree is true.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null || pszNickname == null
			|| pszRequestUserID == null || pszRemark == null) {
			return;
		}
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加用户昵称
		nLen = pszNickname.length;
		m_baseAssemble.assembleLString(pszNickname, nPos, nLen);
		nPos += nLen + 1;
		
		//添加对方用户账号
		nLen = pszRequestUserID.length;
		m_baseAssemble.assembleLString(pszRequestUserID, nPos, nLen);
		nPos += nLen + 1;
		
		//是否同意
		byte byValue = 0;
		if (bIsAgree) {
			byValue = 1;
		}
		m_baseAssemble.assembleByte(byValue, nPos);
		nPos += 1;
		
		//添加原因
		nLen = pszRemark.length;
		m_baseAssemble.assembleLString(pszRemark, nPos, nLen);
		nPos += nLen + 1;

		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求删除好友
	public void requestDeleteFriend(int nCommandType, byte[] pszUserID, byte[] pszDeletedUserID) {
		// With a 5-byte id and a 7-byte deleted id, the deleted id starts at 21, the time fills
		// 29–34 and the end marker sits at 35.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null || pszDeletedUserID == null) {
			return;
		}
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;

		//添加对方用户账号
		nLen = pszDeletedUserID.length;
		m_baseAssemble.assembleLString(pszDeletedUserID, nPos, nLen);
		nPos += 1 + nLen;

		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//给好友发送信息
	public void sendMsgToFriend(int nCommandType, byte[] pszUserID, byte[] pszSendToId, byte[] pszMsg) {
		// The three arrays are checked together before any write. The message is laid out like the
		// ids, taking its length plus one byte, and the date-time follows it.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null || pszSendToId == null || pszMsg == null) {
			return;
		}
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加接受信息的用户账号
		nLen = pszSendToId.length;
		m_baseAssemble.assembleLString(pszSendToId, nPos, nLen);
		nPos += nLen + 1;
		
		//添加发送信息
		nLen = pszMsg.length;
		m_baseAssemble.assembleLString(pszMsg, nPos, nLen);
		nPos += nLen + 1;

		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}
	
	//上报和查询用户状态
	public void queryUserState(int nCommandType, byte[] pszUserID, short nStruct,
							   byte[] pszNickName, byte[] pszName, byte[] pszSex,
							   byte[] pszAge, List<Integer> RegionArray, 
							   List<Integer> VehicleArray, List<Integer> InterestArray,
							   List<Integer> IndustryArray, byte[] pszTel, byte[] pszCarId) {
		// Only pszUserID is null-checked. The four strings, the four lists, pszTel and pszCarId
		// are all dereferenced without a check, so a null one throws after earlier fields are
		// written.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null) {
			return;
		}
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加nStruct（2字节）
		m_baseAssemble.assembleShort(nPos, nStruct);
		// nStruct takes two bytes directly after the user id and before the nickname.
		nPos += 2;
		
		//添加昵称
	    nLen = pszNickName.length;
	    m_baseAssemble.assembleLString(pszNickName,nPos,nLen);
	    nPos += 1 + nLen;

	    //添加姓名
	    nLen = pszName.length;
	    m_baseAssemble.assembleLString(pszName,nPos,nLen);
	    nPos += 1+nLen;

	    //添加性别
	    nLen = pszSex.length;
	    m_baseAssemble.assembleLString(pszSex,nPos,nLen);
	    nPos += 1+nLen;

	    //添加年龄
	    nLen = pszAge.length;
	    m_baseAssemble.assembleLString(pszAge,nPos,nLen);
	    nPos += 1+nLen;

	    //添加RegionArray（1字节个数 + 每项6字节）
		m_baseAssemble.assembleUIntArray(RegionArray, nPos);
	    // Each list advances the offset by 1 + 6 × size, so an empty list still takes 1 byte and
	    // two entries take 13. The lists go region, vehicle, interest, industry, which differs
	    // from the order used in queryGroup.
	    nPos += 1 + (RegionArray.size()) * 6;
	    
	    //添加VehicleArray
		m_baseAssemble.assembleUIntArray(VehicleArray, nPos);
	    nPos += 1 + (VehicleArray.size()) * 6;
	    
	    //添加InterestArray
		m_baseAssemble.assembleUIntArray(InterestArray, nPos);
	    nPos += 1 + (InterestArray.size()) * 6;
	    
	    //添加IndustryArray
		m_baseAssemble.assembleUIntArray(IndustryArray, nPos);
	    nPos += 1 + (IndustryArray.size()) * 6;
	    
	    //添加手机号
	    nLen = pszTel.length;
	    m_baseAssemble.assembleLString(pszTel,nPos,nLen);
	    nPos += 1 + nLen;
	    
	    //添加车牌号
	    nLen = pszCarId.length;
	    m_baseAssemble.assembleLString(pszCarId,nPos,nLen);
	    nPos += 1+nLen;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}

	//请求用户状态
	public void requestUserState(int nCommandType, byte[] pszUserID, List<String> arrUserIdArray) {
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null) {
			return;
		}
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
	    //添加被请求状态的用户号码
	    int nCount = arrUserIdArray.size();
	    // The (byte) cast keeps only the low 8 bits of the count, so 300 ids would write 44 while
	    // the loop below still writes all 300 entries.
	    m_baseAssemble.assembleByte((byte)nCount, nPos);
	    nPos += 1;
	    for(int i=0;i<nCount;i++)
	    {
	    	String szUserId = arrUserIdArray.get(i);
	    	// nLen is the String's char count. It equals the length of getBytes() only when each
	    	// char encodes to a single byte in the platform default charset, and the offset
	    	// advance depends on that.
	    	nLen = szUserId.length();
	    	m_baseAssemble.assembleLString(szUserId.getBytes(),nPos,nLen);
	 	    nPos += 1 + nLen;
	    }
		

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);

	}
	
	//请求默认信息
	public void requestDefaultMessage(int nCommandType) {
		// Same device-code-only shape as requestSNSServerAddress, with the end marker at 15.
		int nPos = 0;
		int nLen = 0;
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求获取组好友列表
	public void requestGroupFriendList(int nCommandType, byte[] pszUserID, int iGroupID) {
		// pszUserID is not null-checked here, unlike in getUserGroupList. The four-byte group id
		// follows the user id, and the end marker comes right after it.
		int nPos = 0;
		int nLen = 0;
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加被请求组ID
	    m_baseAssemble.assembleInt(nPos, iGroupID);
	    nPos += 4;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求组的类型及版本
	public void requestGroupTypeVersion(int nCommandType, byte[] pszUserID, int iGroupType){
		// The group type, cut to one byte, follows the user id. requestGroupTypeCodeData writes
		// this identical layout.
		int nPos = 0;
		int nLen = 0;
 
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加组的类型
		m_baseAssemble.assembleByte((byte) iGroupType, nPos);
		++nPos;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//请求获取组的类型编码数据
	public void requestGroupTypeCodeData(int nCommandType, byte[] pszUserID, int iGroupType) {
		// Same fields and offsets as requestGroupTypeVersion; only nCommandType distinguishes the
		// two.
		int nPos = 0;
		int nLen = 0;
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加组的类型
		m_baseAssemble.assembleByte((byte) iGroupType, nPos);
		++nPos;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//创建组
	public void createGroup(int nCommandType, byte[] pszUserID, byte[] pszGroupName, 
							byte[] pszGroupBrief, List<Integer> InterestArray,
							byte[] pszGroupRegionCode, byte[] pszGroupVehicleType, 
							byte[] pszGroupIndustyType, 
							boolean bAuthType) {
		// The auth byte sits between the group name and the brief, although bAuthType is the last
		// parameter. bAuthType true writes 0 and false writes 1. No argument is null-checked.
		int nPos = 0;
		int nLen = 0;
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//添加组名称
		nLen = pszGroupName.length;
		m_baseAssemble.assembleLString(pszGroupName, nPos, nLen);
		nPos += 1 + nLen;
		
		//添加认证方式
		m_baseAssemble.assembleByte((byte)(bAuthType ? 0 : 1), nPos);
		nPos += 1;
		
		//添加组简介
		nLen = pszGroupBrief.length;
		m_baseAssemble.assembleLString(pszGroupBrief, nPos, nLen);
		nPos += 1 + nLen;
		
		//添加InterestArray（1字节个数 + 每项6字节）
		m_baseAssemble.assembleUIntArray(InterestArray, nPos);
	    // Interests come before the three fixed codes, so each interest entry pushes every code
	    // and the date-time six bytes further out.
	    nPos += 1 + (InterestArray.size()) * 6;

		//添加地区代码
		nLen = 6;
		// Each code gets exactly six bytes whatever the array's length, written in the order
		// region, vehicle, industry.
		m_baseAssemble.assembleByteArray(pszGroupRegionCode, nPos, nLen);
		nPos += nLen;
		
		//添加车辆代码
		nLen = 6;
		m_baseAssemble.assembleByteArray(pszGroupVehicleType, nPos, nLen);
		nPos += nLen;
		
		//添加行业代码
		nLen = 6;
		m_baseAssemble.assembleByteArray(pszGroupIndustyType, nPos, nLen);
		nPos += nLen;
		
		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
				
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//查询符合条件的组
	public void queryGroup(int nCommandType, byte[] pszUserID, 
						   byte groupQueryType, byte[] pszGroupName,  
						   List<Integer> InterestArray, List<Integer> RegionArray, 
						   List<Integer> VehicleArray, List<Integer> IndustryArray) {
		// The lists go interest, region, vehicle, industry, and the group name is written last,
		// although it is the first of the payload parameters after the query type.
		int nPos = 0;
		int nLen = 0;
		
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
		
		//组查询类型
		m_baseAssemble.assembleByte(groupQueryType, nPos);
		++nPos;
		
		//添加InterestArray（1字节个数 + 每项6字节）
		m_baseAssemble.assembleUIntArray(InterestArray, nPos);
	    nPos += 1 + (InterestArray.size()) * 6;
	    
		//添加RegionArray
		m_baseAssemble.assembleUIntArray(RegionArray, nPos);
	    nPos += 1 + (RegionArray.size()) * 6;
	    
		//添加VehicleArray
		m_baseAssemble.assembleUIntArray(VehicleArray, nPos);
	    nPos += 1 + (VehicleArray.size()) * 6;
		
		//添加IndustryArray
		m_baseAssemble.assembleUIntArray(IndustryArray, nPos);
	    nPos += 1 + (IndustryArray.size()) * 6;
	     
		//添加组名称
		nLen = pszGroupName.length;
		m_baseAssemble.assembleLString(pszGroupName, nPos, nLen);
		nPos += 1 + nLen;
			
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//查询组属性
	public void queryGroupAttr(int nCommandType, byte[] pszUserID, int iGroupID) {
		// Writes the device code, the user id, the four-byte group id and then the end marker,
		// with no date-time, unlike the membership builders below.
		int nPos = 0;
		int nLen = 0;
			
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
				
		//添加被请求组ID
		m_baseAssemble.assembleInt(nPos, iGroupID);
		nPos += 4;
		
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
		
	//请求加入组
	public void requestJoinGroup(int nCommandType, byte[] pszUserID, byte[] pszNickname, int iGroupID, byte[] pszAdditionalInfo) {
		// With a 6-byte id and an 8-byte nickname, the group id starts at 31 (22 + 9), the note at
		// 35, and the date-time follows the note.
		int nPos = 0;
		int nLen = 0;
				
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
				
		//添加用户昵称
		nLen = pszNickname.length;
		m_baseAssemble.assembleLString(pszNickname, nPos, nLen);
		nPos += 1 + nLen;
				
		//添加被请求组ID
		m_baseAssemble.assembleInt(nPos, iGroupID);
		nPos += 4;
				
		//添加附加说明
		nLen = pszAdditionalInfo.length;
		m_baseAssemble.assembleLString(pszAdditionalInfo, nPos, nLen);
		nPos += 1 + nLen;	
				
		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
						
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//加入组评估
	public void assessingJoinGroup(int nCommandType, byte[] pszUserID, byte[] pszRequestUserID, int iGroupID, boolean bIsAgree, byte[] strAddInfo) {
		// The agree byte follows the group id and comes before strAddInfo. It is 1 only when
		// bIsAgree is true.
		int nPos = 0;
		int nLen = 0;
										
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
								
		//添加请求者用户账号
		nLen = pszRequestUserID.length;
		m_baseAssemble.assembleLString(pszRequestUserID, nPos, nLen);
		nPos += 1 + nLen;
								
		//添加被请求组ID
		m_baseAssemble.assembleInt(nPos, iGroupID);
		nPos += 4;
		
		//是否同意
		byte byValue = 0;
		if (bIsAgree) {
			byValue = 1;
		}
		m_baseAssemble.assembleByte(byValue, nPos);
		nPos += 1;
								
		//添加附加说明
		nLen = strAddInfo.length;
		m_baseAssemble.assembleLString(strAddInfo, nPos, nLen);
		nPos += 1 + nLen;	
								
		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
										
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
    }
	
	//退组 
	public void quitGroup(int nCommandType, byte[] pszUserID, byte[] pszNickname, int iGroupID) {
		// The order is user id, nickname, four-byte group id and date-time. None of the arrays is
		// null-checked.
		int nPos = 0;
		int nLen = 0;
				
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
				
		//添加用户昵称
		nLen = pszNickname.length;
		m_baseAssemble.assembleLString(pszNickname, nPos, nLen);
		nPos += 1 + nLen;
				
		//添加被请求组ID
		m_baseAssemble.assembleInt(nPos, iGroupID);
		nPos += 4;

		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
								
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//登录组
	public void loginGroup(int nCommandType, byte[] pszUserID, int iGroupID) {
		// loginGroup, logoutGroup and deleteGroup write the same fields: device code, user id,
		// four-byte group id and date-time. Only nCommandType tells them apart.
		int nPos = 0;
		int nLen = 0;
						
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
						
		//添加被请求组ID
		m_baseAssemble.assembleInt(nPos, iGroupID);
		nPos += 4;
        
		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
										
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//登出组
	public void logoutGroup(int nCommandType, byte[] pszUserID, int iGroupID) {
		// Same layout as loginGroup.
		int nPos = 0;
		int nLen = 0;
								
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
								
		//添加被请求组ID
		m_baseAssemble.assembleInt(nPos, iGroupID);
		nPos += 4;
		
		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
										
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//发送组信息
	public void sendGroupMsg(int nCommandType, byte[] pszUserID, byte[] pszNickName,int iGroupID, byte[] pszMsg) {
		// The nickname precedes the group id, and the message follows it, taking its length plus
		// one byte before the date-time.
		int nPos = 0;
		int nLen = 0;
										
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
										
		//添加用户昵称
		nLen = pszNickName.length;
		m_baseAssemble.assembleLString(pszNickName, nPos, nLen);
		nPos += 1 + nLen;
										
		//添加被请求组ID
		m_baseAssemble.assembleInt(nPos, iGroupID);
		nPos += 4;
								
		//添加发送信息
		nLen = pszMsg.length;
		m_baseAssemble.assembleLString(pszMsg, nPos, nLen);
		nPos += nLen + 1;
		
		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
										
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//删除组
	public void deleteGroup(int nCommandType, byte[] pszUserID, int iGroupID) {
		// Same layout as loginGroup and logoutGroup.
		int nPos = 0;
		int nLen = 0;
										
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
										
		//添加GroupID
		m_baseAssemble.assembleInt(nPos, iGroupID);
		nPos += 4;
		
		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
									
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//修改组属性 
	public void updateGroupAttr(int nCommandType, byte[] pszUserID, 
			                    int iGroupID, byte[] pszGroupName, byte[] pszGroupBrief, 
			                    List<Integer> InterestArray, byte[] pszGroupRegionCode, 
			                    byte[] pszGroupVehicleCode, byte[] pszGroupIndustryCode,
								boolean bAuthType) {
		// Same field sequence as createGroup, with the four-byte group id inserted right after the
		// user id. That shifts every later field by four bytes relative to createGroup.
		int nPos = 0;
		int nLen = 0;
										
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
										
		//添加GroupID
		m_baseAssemble.assembleInt(nPos, iGroupID);
		nPos += 4;
										
		//添加组名称
		nLen = pszGroupName.length;
		m_baseAssemble.assembleLString(pszGroupName, nPos, nLen);
		nPos += 1 + nLen;
										
		//添加认证方式
		m_baseAssemble.assembleByte((byte)(bAuthType ? 0 : 1), nPos);
		nPos += 1;
				
		//添加组简介
		nLen = pszGroupBrief.length;
		m_baseAssemble.assembleLString(pszGroupBrief, nPos, nLen);
		nPos += 1 + nLen;
		
		//添加InterestArray（1字节个数 + 每项6字节）
		m_baseAssemble.assembleUIntArray(InterestArray, nPos);
	    nPos += 1 + (InterestArray.size()) * 6;

		//添加地区代码
		nLen = 6;
		m_baseAssemble.assembleByteArray(pszGroupRegionCode, nPos, nLen);
		nPos += nLen;
		
		//添加车辆代码
		nLen = 6;
		m_baseAssemble.assembleByteArray(pszGroupVehicleCode, nPos, nLen);
		nPos += nLen;
		
		//添加行业代码
		nLen = 6;
		m_baseAssemble.assembleByteArray(pszGroupIndustryCode, nPos, nLen);
		nPos += nLen;
		
		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
			
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//删除组好友
	public void deleteGroupFriend(int nCommandType, byte[] pszUserID, 
							      int iGroupID, byte[] pszDeletedUserId) {
		// The deleted user's id is written after the group id and takes its length plus one byte,
		// followed by the date-time.
		int nPos = 0;
		int nLen = 0;
										
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
		
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;
										
		//添加GroupID
		m_baseAssemble.assembleInt(nPos, iGroupID);
		nPos += 4;
				
		//添加被删除的用户ID
		nLen = pszDeletedUserId.length;
		m_baseAssemble.assembleLString(pszDeletedUserId, nPos, nLen);
		nPos += 1 + nLen;
		
		//添加签到时间
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;
							
		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//查询用户的组列表
	public void getUserGroupList(int nCommandType, byte[] pszUserID) {
		// A null user id returns before any write. Otherwise only the device code and the user id
		// are written.
		int nPos = 0;
		int nLen = 0;

		//判断用户名是否为空
		if (pszUserID == null) {
			return;
		}
					
		//添加协议类型字段	
		m_baseAssemble.setCmdType(nCommandType);
				
		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加用户账号
		nLen = pszUserID.length;
		m_baseAssemble.assembleLString(pszUserID, nPos, nLen);
		nPos = nLen + 1 + 15;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
	
	//通用ack应答包
	public void sendAck(int nCommandType, byte nRecvCmdWord, short nRecvSN) {
		// Echoes the received command word in one byte and its sequence number in two bytes, so
		// with the six-byte time the end marker lands at 15 + 1 + 2 + 6 = 24.
		int nPos = 0;
		int nLen = 0;
				
		//添加协议类型字段
		m_baseAssemble.setCmdType(nCommandType);

		//添加终端内部编号（15字节）
		nLen = 15;
		m_baseAssemble.assembleVehicleId(m_szDeviceCode, 0, nLen);
		nPos += nLen;

		//添加对服务器控制指令回调ACK
		m_baseAssemble.assembleByte(nRecvCmdWord, nPos);
		++nPos;
		
		//添加流水号
		m_baseAssemble.assembleShort(nPos, nRecvSN);
		nPos += 2;
		
		//添加系统时间（6字节）
		m_baseAssemble.assembleDateTime(nPos);
		nPos += 6;

		//添加结束标志字符（CMD）
		m_baseAssemble.assembleCMD(nPos);
	}
}
