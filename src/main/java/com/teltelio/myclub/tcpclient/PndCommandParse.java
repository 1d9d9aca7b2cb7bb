/*
 * Decodes the payloads of packets received from the server into the app's parcel and StructPnd
 * objects, one method per message layout. A parser wraps a single packet: the two-argument
 * constructor hands its bytes and length to a CommandParse reader, and each decoding method then
 * walks its layout from a fixed start offset, keeping its own cursor in a local variable. The
 * cursor advances by each field's width: 1 for a byte, 2 for a short, 4 for an int or a birthday,
 * 6 for a date-time or a numeric code, and the reported byte length for each length-prefixed
 * string. Because every field's position depends on all earlier ones, a read that is skipped or
 * mis-sized in the middle shifts every field after it. The stored package length serves only to
 * bound image block sizes.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class PndCommandParse implements CommandUtils
{
	/**
	 * Reader over one packet's payload. Every decoder below calls it with explicit offsets, so no
	 * cursor is shared between methods; each keeps its own position in a local variable.
	 */
	private CommandParse m_baseParse = null;

	/**
	 * Payload length given to the two-argument constructor. It stays 0 with the no-argument
	 * constructor and is used only as the upper bound for image block sizes.
	 */
	private int m_iPackageLen = 0;

	/**
	 * Creates a reader with no packet data loaded; with this constructor m_iPackageLen remains 0.
	 */
	public PndCommandParse()
	{
		m_baseParse = new CommandParse();
	}

	/**
	 * Loads iLen bytes of pszCmd into the reader and records iLen as the bound used by
	 * isBlockCountInPackage.
	 */
	public PndCommandParse(byte[] pszCmd, int iLen)
	{
		m_baseParse = new CommandParse();
		m_baseParse.setPackageData(pszCmd, iLen);
		m_iPackageLen = iLen;
	}

	/**
	 * Accepts a declared block size only within 0 through the payload length. For a 1024-byte
	 * payload, 0..1024 pass, while 2000 or -1 are rejected before any copy; with the no-argument
	 * constructor only 0 passes.
	 */
	private boolean isBlockCountInPackage(int iCount)
	{
		return iCount >= 0 && iCount <= m_iPackageLen;
	}

	/**
	 * Command type and serial number come from the same reader as the payload fields decoded
	 * below.
	 */
	public int getCmdType()
	{
		return m_baseParse.getCmdType();
	}

	public short getSN()
	{
		return m_baseParse.getSN();
	}

	/*
	 * 终端认证返回
	 */
	public boolean recievedTerminalAuthVerify()
	{
		int nPos = 0;
		// The first payload byte is the result. Only the value 1 counts as authenticated, so 0, 2
		// or any other value yields false.
		byte nAuthResult = m_baseParse.parseByte(nPos);

		if (nAuthResult == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/*
	 * SNS服务器地址
	 */
	public StructPnd.StructSnsServerAddress recievedSNSServerAddress()
	{
		StructPnd.StructSnsServerAddress address = new StructPnd.StructSnsServerAddress();
		int nPos = 0;
		// Masking with 0xFF turns the signed byte into 0..255, so a wire byte read as -64 becomes
		// 192 rather than a negative octet.
		int octet1 = m_baseParse.parseByte(nPos) & 0xFF;
		nPos++;
		int octet2 = m_baseParse.parseByte(nPos) & 0xFF;
		nPos++;
		int octet3 = m_baseParse.parseByte(nPos) & 0xFF;
		nPos++;
		int octet4 = m_baseParse.parseByte(nPos) & 0xFF;
		nPos++;
		address.snsServerIp = String.format("%d.%d.%d.%d", octet1, octet2,
				octet3, octet4);
		address.snsServerPort = m_baseParse.parseInt(nPos);

		return address;
	}

	public String recievedCallCenterNum()
	{
		int nPos = 0;
		// The whole payload is one length-prefixed string; only its text is returned and its byte
		// length is dropped.
		return m_baseParse.parseLString(nPos).mValue;
	}

	public int recievedReportTimeSpan()
	{
		int nPos = 0;
		// The single byte at offset 0 is widened to int with its sign kept.
		return m_baseParse.parseByte(nPos);
	}

	public int recievedAdvertTriggerRange()
	{
		int nPos = 0;
		// A single 4-byte int at offset 0 is the whole reply; recievedAdvertVersion reads the same
		// shape.
		return m_baseParse.parseInt(nPos);
	}

	public int recievedAdvertVersion()
	{
		int nPos = 0;
		return m_baseParse.parseInt(nPos);
	}

	/**
	 * Layout: 4 skipped bytes, a page number int, a type byte, an item count int, then per item a
	 * 6-byte numeric code followed by a length-prefixed name. Returns null when the type is
	 * outside 1..4 or the count exceeds 500; otherwise the result holds one item per declared
	 * entry.
	 */
	public StructPnd.StructBaseDataInfo receiveBaseData()
	{
		StructPnd.StructBaseDataInfo obj = new StructPnd.StructBaseDataInfo();
		int iPos = 4;// skip the first 4 bytes
		obj.nPage = m_baseParse.parseInt(iPos);

		iPos += 4;

		int nType = m_baseParse.parseByte(iPos);
		++iPos;

		// Checked before the count is read, so an invalid type returns null without creating any
		// items.
		if (nType < 1 || nType > 4)
		{
			return null;
		}

		obj.eDataType = (byte) nType;

		int nDataCount = m_baseParse.parseInt(iPos);
		iPos += 4;

		// A count above 500 discards the page and type already filled and returns null; a count of
		// 0 or below leaves mDataArray empty.
		if (nDataCount > 500)
		{
			obj = null;
		}
		else
		{
			// Only the first 6 of the 8 bytes are filled and decoded in each round, and the buffer
			// is reused for every item.
			byte[] szValue = new byte[8];

			for (int i = 0; i < nDataCount; ++i)
			{
				StructPnd.StructBaseData item = new StructPnd.StructBaseData();
				m_baseParse.parseBytes(iPos, szValue, 6);
				String value = new String(szValue, 0, 6);
				iPos += 6;

				try
				{
					// A code such as "000123" becomes 123. A code that is not all digits prints
					// the stack trace and leaves nCode at its default, while the item is still
					// added and parsing continues.
					item.nCode = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}

				StructPnd.StructString name = m_baseParse.parseLString(iPos);
				item.strName = name.mValue;
				// Advancing by the reported byte length keeps the next item's 6-byte code aligned.
				iPos += name.mByteLen;

				obj.mDataArray.add(item);
			}
		}

		return obj;
	}

	public StructPnd.StructBaseParam receiveBaseParam()
	{
		// Layout: a type byte followed by a code string.
		StructPnd.StructBaseParam obj = new StructPnd.StructBaseParam();
		int iPos = 0;
		obj.nType = m_baseParse.parseByte(iPos);
		iPos++;
		StructPnd.StructString code = m_baseParse.parseLString(iPos);
		obj.strCode = code.mValue;
		iPos += (code.mByteLen + 1);

		return obj;
	}

	public MessagesParcel receiveSysMsg()
	{
		// Layout: 6 skipped bytes, the message body as a length-prefixed string, then a 6-byte
		// date-time stored as epoch milliseconds.
		MessagesParcel obj = new MessagesParcel();
		int iPos = 0;
		// skip the first 6 bytes
		iPos += 6;

		StructPnd.StructString message = m_baseParse.parseLString(iPos);
		obj.setBody(message.mValue);
		iPos += message.mByteLen;

		obj.setDate(m_baseParse.parseDateTime(iPos).getTime());
		iPos += 6;

		return obj;
	}

	/*
	 * 服务器软件版本即CS协议版本
	 */
	public boolean recievedProtocolVersion()
	{
		// Reads a 15-byte string, a byte, a short and a date-time in sequence but keeps none of
		// them; the result is true whatever their values are.
		int iPos = 0;
		m_baseParse.parseString(iPos, 15);
		iPos += 15;
		m_baseParse.parseByte(iPos);
		iPos += 1;
		m_baseParse.parseShort(iPos);
		iPos += 2;
		m_baseParse.parseDateTime(iPos);

		return true;
	}

	/*
	 * 接收广告列表V0.8.5
	 */
	public Vector<StructPnd.StructAdInfoMem> recievedAdvertList085()
	{ // 返回广告列表
		// Layout: a count byte, then per ad an id int, a sub-item count byte, the sub-items,
		// title, description and voice-text strings, a type byte and four 6-byte date-times
		// (create, push, effect, invalid).
		int nPos = 0;
		int iAdSum = (int) m_baseParse.parseByte(nPos); // 广告数目
		Vector<StructPnd.StructAdInfoMem> list = new Vector<StructPnd.StructAdInfoMem>();

		// Entries start directly after the 1-byte count.
		nPos += 1;
		for (int i = 0; i < iAdSum; i++)
		{
			StructPnd.StructAdInfoMem obj = new StructPnd.StructAdInfoMem();

			// 广告ID
			obj.nId = m_baseParse.parseInt(nPos);
			nPos += 4;
			// 广告子类数
			int iSubNum = m_baseParse.parseByte(nPos);
			nPos += 1;
			// With no sub-items the wire still carries one name string plus two 4-byte ints. They
			// are stepped over without being stored, so a name whose reported byte length is 7
			// advances the cursor 7 + 4 + 4 = 15 bytes.
			if (0 == iSubNum)
			{
				// 经、纬度
				StructPnd.StructString strTemp = m_baseParse.parseLString(nPos);// 字符串形式的名称
				nPos += (strTemp.mByteLen + 4 + 4);
			}
			else
			{
				// Each sub-item is a name string followed by x and y ints, so one sub-item whose
				// name reports 10 bytes spans 18 bytes.
				for (int j = 0; j < iSubNum; j++)
				{
					StructPnd.StructSubAdInfoMem pSubAdInfo = new StructPnd.StructSubAdInfoMem();
					// 字符串形式的名称
					StructPnd.StructString subname = m_baseParse
							.parseLString(nPos);

					pSubAdInfo.strSubName = subname.mValue;
					nPos += subname.mByteLen;

					// 经纬度
					pSubAdInfo.lX = m_baseParse.parseInt(nPos);
					nPos += 4;
					pSubAdInfo.lY = m_baseParse.parseInt(nPos);
					nPos += 4;

					// add one to vector
					obj.mSubAdList.add(pSubAdInfo);
				}
			}

			// 广告标题
			StructPnd.StructString title = m_baseParse.parseLString(nPos);
			obj.strTitle = title.mValue;
			nPos += title.mByteLen;
			// 广告描述;
			StructPnd.StructString desc = m_baseParse.parseLString(nPos);
			obj.strDesc = desc.mValue;
			nPos += desc.mByteLen;
			// 广告语音朗读文本
			StructPnd.StructString voiceText = m_baseParse.parseLString(nPos);
			obj.strVoiceText = voiceText.mValue;
			nPos += voiceText.mByteLen;
			// 广告类型
			obj.nType = m_baseParse.parseByte(nPos);
			nPos++;

			Date date = null;

			// 广告创建时间
			date = m_baseParse.parseDateTime(nPos);
			obj.ctCreateTime = date.getTime();
			nPos += 6;

			// 广告推送时间
			date = m_baseParse.parseDateTime(nPos);
			obj.ctPushTime = date.getTime();
			nPos += 6;

			// 广告生效时间
			date = m_baseParse.parseDateTime(nPos);
			obj.ctEffectTime = date.getTime();
			nPos += 6;

			// 广告失效时间
			date = m_baseParse.parseDateTime(nPos);
			obj.ctInvalidTime = date.getTime();
			nPos += 6;

			// Entries with an id of 0 or below are still read in full, so the cursor stays aligned
			// for the next ad, but they are left out of the result.
			if (obj.nId > 0)
				list.add(obj);
		}

		return list;
	}

	/*
	 * 接收广告列表
	 */

	public StructPnd.StructAdInfoMem recievedAdvertList(int[] iAdNo, int[] iAdSum)
	{
		// Decodes a single ad carried in one of several packets. The two leading bytes are this
		// packet's group number and the total group count, written into element 0 of the caller's
		// arrays, which must each have at least one element. The ad body has the same layout as
		// one entry of recievedAdvertList085.
		StructPnd.StructAdInfoMem obj = new StructPnd.StructAdInfoMem();
		int nPos = 0;
		// The group number and total group count go back to the caller in iAdNo[0] and iAdSum[0].
		iAdNo[0] = m_baseParse.parseByte(nPos); // 广告组号
		nPos += 1;
		iAdSum[0] = m_baseParse.parseByte(nPos); // 广告总组数
		nPos += 1;

		// 广告ID
		obj.nId = m_baseParse.parseInt(nPos);
		nPos += 4;
		// 广告子类数
		int iSubNum = m_baseParse.parseByte(nPos);
		nPos += 1;
		if (0 == iSubNum)
		{
			// 字符串形式的名称
			StructPnd.StructString strTemp = m_baseParse.parseLString(nPos);
			nPos += (strTemp.mByteLen + 4 + 4);
		}
		else
		{
			StructPnd.StructSubAdInfoMem pSubAdInfo = null;

			for (int j = 0; j < iSubNum; j++)
			{
				pSubAdInfo = new StructPnd.StructSubAdInfoMem();
				// 字符串形式的名称
				StructPnd.StructString subName = m_baseParse.parseLString(nPos);

				pSubAdInfo.strSubName = subName.mValue;
				nPos += subName.mByteLen;

				// 经纬度
				pSubAdInfo.lX = m_baseParse.parseInt(nPos);
				nPos += 4;
				pSubAdInfo.lY = m_baseParse.parseInt(nPos);
				nPos += 4;
				obj.mSubAdList.add(pSubAdInfo);
			}
		}

		// 广告标题
		StructPnd.StructString title = m_baseParse.parseLString(nPos);
		obj.strTitle = title.mValue;
		nPos += title.mByteLen;
		// 广告描述
		StructPnd.StructString desc = m_baseParse.parseLString(nPos);
		obj.strDesc = desc.mValue;
		nPos += desc.mByteLen;
		// 广告语音朗读文本
		StructPnd.StructString voiceText = m_baseParse.parseLString(nPos);
		obj.strVoiceText = voiceText.mValue;
		nPos += voiceText.mByteLen;
		// 广告类型
		obj.nType = m_baseParse.parseByte(nPos);
		nPos++;

		Date date = null;

		// 广告创建时间
		date = m_baseParse.parseDateTime(nPos);
		obj.ctCreateTime = date.getTime();
		nPos += 6;

		// 广告推送时间
		date = m_baseParse.parseDateTime(nPos);
		obj.ctPushTime = date.getTime();
		nPos += 6;

		// 广告生效时间
		date = m_baseParse.parseDateTime(nPos);
		obj.ctEffectTime = date.getTime();
		nPos += 6;

		// 广告失效时间
		date = m_baseParse.parseDateTime(nPos);
		obj.ctInvalidTime = date.getTime();
		nPos += 6;

		// An id of 0 or below yields null, but iAdNo[0] and iAdSum[0] have already been set, so
		// the caller can still track group progress.
		if (obj.nId <= 0)
			obj = null;

		return obj;
	}

	/**
	 * Fills the caller's object in place with the ad id and the total image size, both 4-byte
	 * ints; nothing is returned.
	 */
	public void recievedAdvertImgSize(StructPnd.StructDownLoadAdvertIMG object)
	{
		int nPos = 0;
		// 广告ID
		object.iAdvertId = m_baseParse.parseInt(nPos);
		nPos += 4;
		// 广告图片的大小
		object.iAdvertIMGSize = m_baseParse.parseInt(nPos);
		nPos += 4;
	}

	/**
	 * Copies one image block into the caller's buffer and reports id, start offset, size and end
	 * state through element 0 of the array arguments.
	 */
	public void recievedAvertImgBlock(int[] iAdvertId, int[] iBlockStart,
			int[] iBlockSize, byte[] pszbuf, boolean[] bFinished)
	{
		int nPos = 0;
		// 广告Id
		iAdvertId[0] = m_baseParse.parseInt(nPos);
		nPos += 4;
		// 本次下载一块文件的起始位置
		iBlockStart[0] = m_baseParse.parseInt(nPos);
		nPos += 4;
		// 本次下载一块文件的大小
		int iDownCount = m_baseParse.parseInt(nPos);
		nPos += 4;

		// The copy is skipped entirely when there is no buffer, when the size is outside
		// 0..package length, or when the buffer is too small. In those cases pszbuf is left as it
		// was, and iBlockSize[0] and bFinished[0] are not set. The layout is ID, start offset and
		// size as 4-byte ints, then the data, then a 1-byte end flag.
		if (null == pszbuf || !isBlockCountInPackage(iDownCount)
				|| iDownCount > pszbuf.length)
			return;

		// Block bytes start at offset 12, directly after the three ints.
		m_baseParse.parseBytes(nPos, pszbuf, iDownCount);
		iBlockSize[0] = iDownCount;
		nPos += iDownCount;

		int isOver = m_baseParse.parseByte(nPos);
		nPos += 1;

		// bFinished[0] is only ever set to true here, never to false, so the caller must clear it
		// before the call; any end flag other than 1 leaves it unchanged.
		if (isOver == 1)
		{
			bFinished[0] = true;
		}
	}

	/**
	 * Same layout as the five-argument form up to the data, but no end flag is read, so this form
	 * cannot report completion.
	 */
	public void recievedAvertImgBlock(int[] iAdvertId, int[] iBlockStart,
			int[] iBlockSize, byte[] pszbuf)
	{
		int nPos = 0;
		// 广告Id
		iAdvertId[0] = m_baseParse.parseInt(nPos);
		nPos += 4;
		// 本次下载一块文件的起始位置
		iBlockStart[0] = m_baseParse.parseInt(nPos);
		nPos += 4;
		// 本次下载一块文件的大小
		int iDownCount = m_baseParse.parseInt(nPos);
		nPos += 4;

		// An out-of-range size returns with iAdvertId[0] and iBlockStart[0] already set but
		// iBlockSize[0] untouched.
		if (!isBlockCountInPackage(iDownCount))
			return;

		if (null == pszbuf)
			pszbuf = new byte[iDownCount];

		if (iDownCount > pszbuf.length)
			return;

		m_baseParse.parseBytes(nPos, pszbuf, iDownCount);
		iBlockSize[0] = iDownCount;
		nPos += iDownCount;
	}

	public List<StructPnd.StructAdInfoMem> recievedAdvertPusedList(int iVersion)
	{
		// Layout: a server ad version int that is read and dropped, a count byte, then per ad the
		// recievedAdvertList085 entry layout followed by one extra byte stored in bUpdate.
		List<StructPnd.StructAdInfoMem> list = new ArrayList<StructPnd.StructAdInfoMem>();

		int nPos = 0;
		// 服务器广告信息版本号
		m_baseParse.parseInt(nPos);
		nPos += 4;
		// 推送广告信息条目
		int iAdNum = (int) m_baseParse.parseByte(nPos);
		nPos += 1;

		for (int i = 0; i < iAdNum; i++)
		{
			StructPnd.StructAdInfoMem pAdinfo = new StructPnd.StructAdInfoMem();

			// 广告ID
			pAdinfo.nId = m_baseParse.parseInt(nPos);
			nPos += 4;

			// 广告子类数量
			int iSubNum = m_baseParse.parseByte(nPos);
			nPos += 1;

			if (0 == iSubNum)
			{
				// 字符串形式的名称
				StructPnd.StructString strTemp = m_baseParse.parseLString(nPos);

				nPos += (strTemp.mByteLen + 4 + 4);
			}
			else
			{
				for (int j = 0; j < iSubNum; j++)
				{
					StructPnd.StructSubAdInfoMem pSubAdInfo = new StructPnd.StructSubAdInfoMem();
					// 字符串形式的名称
					StructPnd.StructString subName = m_baseParse
							.parseLString(nPos);

					pSubAdInfo.strSubName = subName.mValue;

					nPos += subName.mByteLen;

					// 经纬度
					pSubAdInfo.lX = m_baseParse.parseInt(nPos);
					nPos += 4;
					pSubAdInfo.lY = m_baseParse.parseInt(nPos);
					nPos += 4;

					pAdinfo.mSubAdList.add(pSubAdInfo);
				}
			}

			// 广告标题
			StructPnd.StructString title = m_baseParse.parseLString(nPos);
			pAdinfo.strTitle = title.mValue;
			nPos += title.mByteLen;

			// 广告描述
			StructPnd.StructString strtemp = m_baseParse.parseLString(nPos);
			pAdinfo.strDesc = strtemp.mValue;
			nPos += strtemp.mByteLen;

			// 广告语音朗读文本
			StructPnd.StructString voiceText = m_baseParse.parseLString(nPos);
			pAdinfo.strVoiceText = voiceText.mValue;
			nPos += voiceText.mByteLen;

			// 广告类型
			pAdinfo.nType = m_baseParse.parseByte(nPos);
			nPos += 1;

			Date date = null;

			// 广告创建时间
			date = m_baseParse.parseDateTime(nPos);
			pAdinfo.ctCreateTime = date.getTime();
			nPos += 6;

			// 广告推送时间
			date = m_baseParse.parseDateTime(nPos);
			pAdinfo.ctPushTime = date.getTime();
			nPos += 6;

			// 广告生效时间
			date = m_baseParse.parseDateTime(nPos);
			pAdinfo.ctEffectTime = date.getTime();
			nPos += 6;

			// 广告失效时间
			date = m_baseParse.parseDateTime(nPos);
			pAdinfo.ctInvalidTime = date.getTime();
			nPos += 6;

			// 是否需要更新图标
			byte bUpdate = m_baseParse.parseByte(nPos);
			pAdinfo.bUpdate = bUpdate;
			nPos += 1;

			// As in recievedAdvertList085, entries with a non-positive id are consumed but not
			// returned.
			if (pAdinfo.nId > 0)
				list.add(pAdinfo);

		}

		return list;
	}

	public List<Integer> recievedAdvertDeleted()
	{
		// The payload is a count byte followed by that many 4-byte ad ids; a count of 3 reads ids
		// at offsets 1, 5 and 9.
		List<Integer> list = new ArrayList<Integer>();

		// 删除广告信息条目
		int iPos = 0;
		int iNum = m_baseParse.parseByte(iPos);
		iPos += 1;

		for (int i = 0; i < iNum; ++i)
		{
			// 广告ID
			int id = m_baseParse.parseInt(iPos);
			iPos += 4;

			list.add(id);
		}

		return list;
	}

	/*
	 * 接收推送目的地
	 */
	public DestinationInfoParcel recievedDestinationPushed()
	{
		// Layout: an id int, then name, phone, address and description strings, then longitude and
		// latitude ints. recievedPOI decodes the same block after its own header.
		DestinationInfoParcel obj = new DestinationInfoParcel();
		int iPos = 0;
		// 目的地的ID值
		obj.setId(m_baseParse.parseInt(iPos));
		iPos += 4;

		// 目的地名称;
		StructPnd.StructString name = m_baseParse.parseLString(iPos);
		obj.setName(name.mValue);
		iPos += name.mByteLen;

		// 目的地电话号码;
		StructPnd.StructString phone = m_baseParse.parseLString(iPos);
		obj.setPhone(phone.mValue);
		iPos += phone.mByteLen;

		// 目的地地址;
		StructPnd.StructString addr = m_baseParse.parseLString(iPos);
		obj.setAddress(addr.mValue);
		iPos += addr.mByteLen;

		// 目的地描述;
		StructPnd.StructString desc = m_baseParse.parseLString(iPos);
		obj.setDesc(desc.mValue);
		iPos += desc.mByteLen;

		// 目的地经度
		obj.setLongitude(m_baseParse.parseInt(iPos));
		iPos += 4;

		// 目的地纬度
		obj.setLatitude(m_baseParse.parseInt(iPos));
		iPos += 4;

		return obj;
	}

	/*
	 * 本机号码修改返回
	 */
	public boolean recievedLocalPhoneReportVerify()
	{
		int iPos = 0;
		// Any non-zero byte counts as success here, unlike the SNS login result, where only 1
		// does.
		byte byValue = m_baseParse.parseByte(iPos);

		if (byValue != 0)
			return true;
		else
			return false;
	}

	/*
	 * SNS平台登入返回
	 */
	public boolean recievedSNSLoginVerify()
	{
		int iPos = 0;
		// Only 1 means logged in; 0, 2 or any other value gives false.
		byte byValue = m_baseParse.parseByte(iPos);

		if (byValue == 1)
			return true;
		else
			return false;
	}

	/*
	 * 返回自已的UserID
	 */
	public StructPnd.StructUserId recievedSelfUserID()
	{

		// Layout: a user id string, a state byte and an error string. The raw state byte is kept
		// rather than turned into a boolean.
		StructPnd.StructUserId obj = new StructPnd.StructUserId();
		int iPos = 0;
		// UserID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		obj.userId = userId.mValue;
		iPos += userId.mByteLen;

		// 状态
		obj.state = m_baseParse.parseByte(iPos);
		iPos += 1;

		// 错误信息
		StructPnd.StructString errinfo = m_baseParse.parseLString(iPos);
		obj.errInfo = errinfo.mValue;
		return obj;
	}

	/*
	 * 用户注册返回
	 */
	public boolean recievedUserRegVerify(StructPnd.StructUserId obj)
	{
		// Writes the user id and error text into the caller's object and returns true only for a
		// status byte of 1; obj must not be null.
		int iPos = 0;
		// UserID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		obj.userId = userId.mValue;
		iPos += userId.mByteLen;
		// 状态
		boolean bSuccess = false;
		byte byValue = m_baseParse.parseByte(iPos);
		if (byValue == 1)
		{
			bSuccess = true;
		}
		else
		{
			bSuccess = false;
		}
		iPos += 1;

		// 错误信息
		StructPnd.StructString errinfo = m_baseParse.parseLString(iPos);
		obj.errInfo = errinfo.mValue;
		iPos += errinfo.mByteLen;

		return bSuccess;
	}

	/*
	 * 获取手机绑定标识返回
	 */
	public boolean recievedPhoneVerify()
	{
		int iPos = 0;
		// Any non-zero first byte gives true.
		byte byValue = m_baseParse.parseByte(iPos);

		if (byValue != 0)
			return true;
		else
			return false;
	}

	/*
	 * 返回UserID
	 */
	public String queryUserIDByDeviceID()
	{
		// The payload is a single length-prefixed string, returned as text.
		int iPos = 0;
		StructPnd.StructString str = m_baseParse.parseLString(iPos);
		return str.mValue;
	}

	/**
	 * Layout: id, nickname, name and phone strings, a sex byte, a 4-byte birthday, city, vehicle
	 * number, email and brief strings, an auth byte, a 6-byte apply time, a 6-byte vehicle code,
	 * an interest byte count with 6-byte entries, then 6-byte industry and region fields.
	 */
	public UserParcel recievedUserInfo()
	{
		UserParcel pUserInfo = new UserParcel();

		int iPos = 0;
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		// Long.parseLong throws NumberFormatException for an id that is not a decimal number, and
		// nothing here catches it, so the exception reaches the caller.
		pUserInfo.setUser_id(Long.parseLong(userId.mValue));
		iPos += userId.mByteLen;

		StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
		pUserInfo.setNick_name(nickname.mValue);
		iPos += nickname.mByteLen;

		StructPnd.StructString name = m_baseParse.parseLString(iPos);
		pUserInfo.setUser_name(name.mValue);
		iPos += name.mByteLen;

		StructPnd.StructString phoneNum = m_baseParse.parseLString(iPos);
		pUserInfo.setPhone(phoneNum.mValue);
		iPos += phoneNum.mByteLen;

		pUserInfo.setSex(m_baseParse.parseByte(iPos));
		iPos += 1;

		// The birthday occupies 4 bytes, not the 6 used by the full date-time fields.
		Date date = m_baseParse.parseBirthday(iPos);
		pUserInfo.setBirth(date.getTime());
		iPos += 4;

		StructPnd.StructString city = m_baseParse.parseLString(iPos);
		pUserInfo.setCity(city.mValue);
		iPos += city.mByteLen;

		StructPnd.StructString vehicleNo = m_baseParse.parseLString(iPos);
		pUserInfo.setVehicle_no(vehicleNo.mValue);
		iPos += vehicleNo.mByteLen;

		StructPnd.StructString mailbox = m_baseParse.parseLString(iPos);
		pUserInfo.setEmail(mailbox.mValue);
		iPos += mailbox.mByteLen;

		StructPnd.StructString brief = m_baseParse.parseLString(iPos);
		pUserInfo.setBrief(brief.mValue);
		iPos += brief.mByteLen;

		pUserInfo.setAuth_type(m_baseParse.parseByte(iPos));
		// Normalises the auth byte so that 1 stays 1 and every other value, negatives included,
		// becomes 0.
		if (pUserInfo.getAuth_type() == 1)
			pUserInfo.setAuth_type((byte) 1);
		else
			pUserInfo.setAuth_type((byte) 0);
		iPos++;

		pUserInfo.setApply_time(m_baseParse.parseDateTime(iPos).getTime());

		iPos += 6;
		// The array is exactly 6 bytes, so new String(szValue) decodes the whole field with the
		// platform default charset.
		byte[] szValue = new byte[6];
		m_baseParse.parseBytes(iPos, szValue, 6);
		try
		{
			pUserInfo.setVehicle_code(new String(szValue));
		}
		catch (NumberFormatException e)
		{

		}

		iPos += 6;
		byte nBytesCount = m_baseParse.parseByte(iPos);
		iPos += 1;

		// The count byte is a length in bytes, so 18 gives 3 interests. Entries that do not parse
		// as integers are dropped but still skipped.
		int nInterestCount = nBytesCount / 6;

		for (int i = 0; i < nInterestCount; ++i)
		{
			m_baseParse.parseBytes(iPos, szValue, 6);
			try
			{
				pUserInfo.addInterest(Integer.parseInt(new String(szValue)));
			}
			catch (NumberFormatException e)
			{

			}

			iPos += 6;
		}

		// Industry and region are kept as 6-character strings, unlike interests, which are
		// converted to integers.
		m_baseParse.parseBytes(iPos, szValue, 6);
		try
		{
			pUserInfo.setIndustry(new String(szValue));
		}
		catch (NumberFormatException e)
		{

		}

		iPos += 6;
		m_baseParse.parseBytes(iPos, szValue, 6);
		try
		{
			pUserInfo.setRegion(new String(szValue));
		}
		catch (NumberFormatException e)
		{

		}

		iPos += 6;

		return pUserInfo;
	}

	/**
	 * Same layout as recievedUserInfo except for one extra byte after the auth type, which is read
	 * and skipped. It writes into the caller's object, and a null object leaves the payload
	 * unread.
	 */
	public void recievedSelfUserInfo(UserParcel pUserInfo,
			boolean bIsWebRegister)
	{
		if (null != pUserInfo)
		{
			int iPos = 0;
			StructPnd.StructString userId = m_baseParse.parseLString(iPos);
			pUserInfo.setUser_id(Long.parseLong(userId.mValue));
			iPos += userId.mByteLen;

			StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
			pUserInfo.setNick_name(nickname.mValue);
			iPos += nickname.mByteLen;

			StructPnd.StructString name = m_baseParse.parseLString(iPos);
			pUserInfo.setUser_name(name.mValue);
			iPos += name.mByteLen;

			StructPnd.StructString phoneNum = m_baseParse.parseLString(iPos);
			pUserInfo.setPhone(phoneNum.mValue);
			iPos += phoneNum.mByteLen;

			pUserInfo.setSex(m_baseParse.parseByte(iPos));
			iPos += 1;

			Date date = m_baseParse.parseBirthday(iPos);
			pUserInfo.setBirth(date.getTime());
			iPos += 4;

			StructPnd.StructString city = m_baseParse.parseLString(iPos);
			pUserInfo.setCity(city.mValue);
			iPos += city.mByteLen;

			StructPnd.StructString vehicleNo = m_baseParse.parseLString(iPos);
			pUserInfo.setVehicle_no(vehicleNo.mValue);
			iPos += vehicleNo.mByteLen;

			StructPnd.StructString mailbox = m_baseParse.parseLString(iPos);
			pUserInfo.setEmail(mailbox.mValue);
			iPos += mailbox.mByteLen;

			StructPnd.StructString brief = m_baseParse.parseLString(iPos);
			pUserInfo.setBrief(brief.mValue);
			iPos += brief.mByteLen;

			pUserInfo.setAuth_type(m_baseParse.parseByte(iPos));
			if (pUserInfo.getAuth_type() == 1)
				pUserInfo.setAuth_type((byte) 1);
			else
				pUserInfo.setAuth_type((byte) 0);
			iPos++;

			// Without this step the apply time and every later field would be read one byte early.
			m_baseParse.parseByte(iPos); // 未使用的字节
			iPos++;

			pUserInfo.setApply_time(m_baseParse.parseDateTime(iPos).getTime());

			byte[] szValues = new byte[6];
			iPos += 6;
			m_baseParse.parseBytes(iPos, szValues, 6);
			try
			{
				pUserInfo.setVehicle_code(new String(szValues));
			}
			catch (NumberFormatException e)
			{

			}

			iPos += 6;
			byte nBytesCount = m_baseParse.parseByte(iPos);
			iPos += 1;

			int nInterestCount = nBytesCount / 6;

			for (int i = 0; i < nInterestCount; ++i)
			{
				m_baseParse.parseBytes(iPos, szValues, 6);
				try
				{
					pUserInfo.addInterest(Integer.parseInt(new String(szValues)));
				}
				catch (NumberFormatException e)
				{

				}

				iPos += 6;
			}

			m_baseParse.parseBytes(iPos, szValues, 6);
			try
			{
				pUserInfo.setIndustry(new String(szValues));
			}
			catch (NumberFormatException e)
			{

			}

			iPos += 6;
			m_baseParse.parseBytes(iPos, szValues, 6);
			try
			{
				pUserInfo.setRegion(new String(szValues));
			}
			catch (NumberFormatException e)
			{

			}

			iPos += 6;
		}
	}

	/*
	 * 接收系统消息
	 */
	public MessagesParcel recievedSystemInfo()
	{
		// Layout: a sender id string parsed as a long, a body string and a 6-byte time. The
		// message is tagged with type 3, while chat messages from recievedMessage use 1.
		MessagesParcel obj = new MessagesParcel();
		int iPos = 0;

		// 系统消息发送方ID
		StructPnd.StructString UserId = m_baseParse.parseLString(iPos);
		obj.setUser_id(Long.parseLong(UserId.mValue));
		iPos += UserId.mByteLen;

		// 消息内容
		StructPnd.StructString message = m_baseParse.parseLString(iPos);
		obj.setBody(message.mValue);
		iPos += message.mByteLen;

		// 接收时间
		Date date = m_baseParse.parseDateTime(iPos);
		obj.setDate(date.getTime());
		iPos += 6;

		obj.setMsgType(3);
		return obj;
	}

	/*
	 * 响应获取所有好友在线状态
	 */
	public List<UserStatusInfoParcel> recievedAllFriendStatus()
	{
		// Layout: a count byte, then per user the id and nickname strings, an online byte where 1
		// means online, and longitude and latitude ints. findUsersByNickname and findNearbyUsers
		// decode their results with this same method.
		List<UserStatusInfoParcel> list = new ArrayList<UserStatusInfoParcel>();

		int iPos = 0;
		int iNum = m_baseParse.parseByte(iPos);
		iPos++;

		for (int i = 0; i < iNum; ++i)
		{
			UserStatusInfoParcel item = new UserStatusInfoParcel();
			// 好友用户名
			StructPnd.StructString userId = m_baseParse.parseLString(iPos);
			item.setUserId(userId.mValue);
			iPos += userId.mByteLen;

			// nick
			StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
			item.setNickname(nickname.mValue);
			iPos += nickname.mByteLen;

			byte byValue = m_baseParse.parseByte(iPos);
			item.setOnline(byValue == 1 ? true : false);
			iPos += 1;

			// 经度
			item.setLongitude(m_baseParse.parseInt(iPos));
			iPos += 4;

			// 纬度
			item.setLatitude(m_baseParse.parseInt(iPos));
			iPos += 4;

			list.add(item);
		}

		return list;
	}

	/*
	 * 根据呢称查询用户
	 */
	public List<UserStatusInfoParcel> findUsersByNickname()
	{
		// Search results share the friend status layout, so they reuse that decoder unchanged.
		return recievedAllFriendStatus();
	}

	/*
	 * 查找附近用户
	 */
	public List<UserStatusInfoParcel> findNearbyUsers()
	{
		return recievedAllFriendStatus();
	}

	/*
	 * 其它用户添加好友
	 */
	public AddFriendParcel recievedAddFriendQuest()
	{
		// Layout: sender id converted to a long, sender nickname, peer id and additional info
		// strings, then a 6-byte time stored as a Date.
		AddFriendParcel obj = new AddFriendParcel();
		int iPos = 0;

		// 发起方ID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		// Long.valueOf throws NumberFormatException if the id text is not a decimal number.
		obj.setUserId(Long.valueOf(userId.mValue));
		iPos += userId.mByteLen;

		// 发起方nick
		StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
		obj.setNickname(nickname.mValue);
		iPos += nickname.mByteLen;

		// 对方ID
		StructPnd.StructString peerUserId = m_baseParse.parseLString(iPos);
		obj.setPeerUserId(peerUserId.mValue);
		iPos += peerUserId.mByteLen;

		// 好友附加信息
		StructPnd.StructString additionInfo = m_baseParse.parseLString(iPos);
		obj.setAdditionInfo(additionInfo.mValue);
		iPos += additionInfo.mByteLen;

		// 发起时间
		obj.setDate(m_baseParse.parseDateTime(iPos));
		iPos += 6;

		return obj;
	}

	/*
	 * 用户添加好友返回
	 */
	public AddFriendParcel recievedAssessingResult()
	{
		// Same as recievedAddFriendQuest but with an accept byte between the peer id and the
		// additional info; only 1 counts as accepted.
		AddFriendParcel obj = new AddFriendParcel();
		int iPos = 0;

		// 发起方ID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		obj.setUserId(Long.valueOf(userId.mValue));
		iPos += userId.mByteLen;

		// 发起方nick
		StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
		obj.setNickname(nickname.mValue);
		iPos += nickname.mByteLen;

		// 对方ID
		StructPnd.StructString peerUserId = m_baseParse.parseLString(iPos);
		obj.setPeerUserId(peerUserId.mValue);
		iPos += peerUserId.mByteLen;

		// 同意或拒绝
		byte byValue = m_baseParse.parseByte(iPos);
		obj.setIsPassed(byValue == 1 ? true : false);
		iPos += 1;

		// 好友附加信息
		StructPnd.StructString additionInfo = m_baseParse.parseLString(iPos);
		obj.setAdditionInfo(additionInfo.mValue);
		iPos += additionInfo.mByteLen;

		// 发起时间
		obj.setDate(m_baseParse.parseDateTime(iPos));
		iPos += 6;

		return obj;
	}

	/*
	 * 删除好友返回
	 */
	public StructPnd.StructDelUserResult recievedDeleteFriendVerify()
	{
		// Layout: the deleted user's id string, a status byte where 1 is success, and a 6-byte
		// time kept as a Date.
		StructPnd.StructDelUserResult obj = new StructPnd.StructDelUserResult();
		int iPos = 0;

		// UserID
		StructPnd.StructString UserId = m_baseParse.parseLString(iPos);
		obj.delUserId = UserId.mValue;
		iPos += UserId.mByteLen;

		// 状态
		byte byValue = m_baseParse.parseByte(iPos);
		obj.bSucess = byValue == 1 ? true : false;
		iPos += 1;

		// 时间
		Date date = m_baseParse.parseDateTime(iPos);
		obj.tmTime = date;
		iPos += 6;

		return obj;
	}

	/*
	 * 接收好友状态
	 */
	public UserStatusInfoParcel recievedFriendStatus()
	{
		// Layout: an id string, an online byte and a 6-byte time; the time is read but not stored.
		UserStatusInfoParcel obj = new UserStatusInfoParcel();
		int iPos = 0;

		// 好友ID
		StructPnd.StructString UserId = m_baseParse.parseLString(iPos);
		obj.setUserId(UserId.mValue);
		iPos += UserId.mByteLen;

		// 好友登入状态
		byte byValue = m_baseParse.parseByte(iPos);
		obj.setOnline(byValue == 1 ? true : false);
		iPos += 1;

		// 本机当前系统时间
		m_baseParse.parseDateTime(iPos);
		iPos += 6;

		return obj;
	}

	/*
	 * 接收好友上|下线通知
	 */
	public UserStatusInfoParcel recievedFriendOnOffLine()
	{
		// Like recievedFriendStatus, but with longitude and latitude ints between the online byte
		// and the time.
		UserStatusInfoParcel obj = new UserStatusInfoParcel();
		int iPos = 0;

		// 好友ID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		obj.setUserId(userId.mValue);
		iPos += userId.mByteLen;

		// 好友上|下线状态
		byte byValue = m_baseParse.parseByte(iPos);
		obj.setOnline(byValue == 1 ? true : false);
		iPos += 1;

		// 经度
		obj.setLongitude(m_baseParse.parseInt(iPos));
		iPos += 4;

		// 纬度
		obj.setLatitude(m_baseParse.parseInt(iPos));
		iPos += 4;

		// 本机当前系统时间
		m_baseParse.parseDateTime(iPos);
		iPos += 6;

		return obj;
	}

	/*
	 * 接收聊天消息
	 */
	public MessagesParcel recievedMessage()
	{
		// Layout: receiver id, sender id and body strings, then a 6-byte time. Only the receiver
		// id is stored, as the user id.
		MessagesParcel obj = new MessagesParcel();
		int iPos = 0;
		// 收信方ID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		obj.setUser_id(Long.parseLong(userId.mValue));
		iPos += userId.mByteLen;

		// 发送方ID
		StructPnd.StructString strUserID = m_baseParse.parseLString(iPos);
		// The sender id is not kept, but its length must still be added, or the body would be read
		// from inside it.
		iPos += strUserID.mByteLen;

		// 消息内容
		StructPnd.StructString message = m_baseParse.parseLString(iPos);
		obj.setBody(message.mValue);
		iPos += message.mByteLen;

		// 接收时间
		Date date = m_baseParse.parseDateTime(iPos);
		obj.setDate(date.getTime());
		iPos += 6;

		// New chat messages are marked unread (0) and typed 1.
		obj.setRead(0);
		obj.setMsgType(1);
		return obj;
	}

	/*
	 * 接收POI
	 */

	public FriendPoiParcel recievedPOI()
	{
		// Layout: target id and nickname strings, a third string that is skipped, then the same
		// destination block that recievedDestinationPushed decodes, stored as the result's
		// destination.
		FriendPoiParcel obj = new FriendPoiParcel();
		DestinationInfoParcel item = new DestinationInfoParcel();
		int iPos = 0;

		// 寻呼目标方ID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		obj.setUserId(userId.mValue);
		iPos += userId.mByteLen;

		// 寻呼目标方NickName
		StructPnd.StructString nickName = m_baseParse.parseLString(iPos);
		obj.setNickname(nickName.mValue);
		iPos += nickName.mByteLen;

		// POI来源者NickName
		StructPnd.StructString mySelfId = m_baseParse.parseLString(iPos);
		iPos += mySelfId.mByteLen;

		// 目的地的ID值
		item.setId(m_baseParse.parseInt(iPos));
		iPos += 4;

		// 目的地名称;
		StructPnd.StructString name = m_baseParse.parseLString(iPos);
		item.setName(name.mValue);
		iPos += name.mByteLen;

		// 目的地电话号码;
		StructPnd.StructString phone = m_baseParse.parseLString(iPos);
		item.setPhone(phone.mValue);
		iPos += phone.mByteLen;

		// 目的地地址;
		StructPnd.StructString address = m_baseParse.parseLString(iPos);
		item.setAddress(address.mValue);
		iPos += address.mByteLen;

		// 目的地信息描述
		StructPnd.StructString desc = m_baseParse.parseLString(iPos);
		item.setDesc(desc.mValue);
		iPos += desc.mByteLen;

		// 目的地经度
		item.setLongitude(m_baseParse.parseInt(iPos));
		iPos += 4;

		// 目的地纬度
		item.setLatitude(m_baseParse.parseInt(iPos));
		iPos += 4;

		obj.setDestInfo(item);

		return obj;
	}

	/*
	 * 其它用户更改手机
	 */
	public void recievedPhoneModify(StructPnd.StructString strFriendUserId,
			StructPnd.StructString strPhone)
	{
		// Layout: a user id string followed by the new phone number string.
		int iPos = 0;
		// UserId
		StructPnd.StructString UserId = m_baseParse.parseLString(iPos);
		iPos += UserId.mByteLen;

		// 新的手机号码
		StructPnd.StructString phone = m_baseParse.parseLString(iPos);
		iPos += phone.mByteLen;
	}

	/*********************************************************** group *****************************************************/

	/*
	 * 接收群友在线信息返回
	 */
	public StructPnd.StructGroupUserStatusList recievedGroupFriendStatus()
	{
		// Layout: a group id int, a member count as a 2-byte short, then per member the same entry
		// as recievedAllFriendStatus.
		StructPnd.StructGroupUserStatusList obj = new StructPnd.StructGroupUserStatusList();
		int iPos = 0;

		// 群组ID
		obj.nGroupId = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 群成员数量
		obj.nMemberNum = m_baseParse.parseShort(iPos);
		iPos += 2;

		// The loop bound is the parsed count, so a count of 0 leaves the member list empty.
		for (int i = 0; i < obj.nMemberNum; ++i)
		{
			UserStatusInfoParcel item = new UserStatusInfoParcel();

			// 用户名
			StructPnd.StructString userId = m_baseParse.parseLString(iPos);
			item.setUserId(userId.mValue);
			iPos += userId.mByteLen;

			// nick
			StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
			item.setNickname(nickname.mValue);
			iPos += nickname.mByteLen;

			byte byValue = m_baseParse.parseByte(iPos);
			item.setOnline(byValue == 1 ? true : false);
			iPos += 1;

			// 经度
			item.setLongitude(m_baseParse.parseInt(iPos));
			iPos += 4;

			// 纬度
			item.setLatitude(m_baseParse.parseInt(iPos));
			iPos += 4;

			obj.GroupUserStateArray.add(item);
		}

		return obj;
	}

	/*
	 * 群组创建返回
	 */
	public StructPnd.StructGroupResult recievedGroupCreatedVerify()
	{
		// Layout: a group id int, a success byte where 1 is success, and an error string.
		StructPnd.StructGroupResult obj = new StructPnd.StructGroupResult();
		int iPos = 0;

		// 群ID
		obj.nGroupId = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 是否成功
		byte byValue = m_baseParse.parseByte(iPos);
		obj.bSucess = byValue == 1 ? true : false;
		iPos += 1;

		// 错误信息
		StructPnd.StructString strErr = m_baseParse.parseLString(iPos);
		obj.strError = strErr.mValue;
		iPos += strErr.mByteLen;

		return obj;
	}

	/*
	 * 查询群组返回
	 */
	public List<GroupInfoParcel> queryGroup()
	{
		// Layout: a count byte, then per group an id int, a name string and a 2-byte member count.
		// Each base record is wrapped in its own GroupInfoParcel.
		List<GroupInfoParcel> list = new ArrayList<GroupInfoParcel>();
		int iPos = 0;
		int iNum = m_baseParse.parseByte(iPos);
		iPos += 1;

		for (int i = 0; i < iNum; ++i)
		{
			GroupBaseInfoParcel obj = new GroupBaseInfoParcel();
			GroupInfoParcel item = new GroupInfoParcel();

			// 群ID
			obj.setGroupId(m_baseParse.parseInt(iPos));
			iPos += 4;

			// 群名称
			StructPnd.StructString groupName = m_baseParse.parseLString(iPos);
			obj.setGroupName(groupName.mValue);
			iPos += groupName.mByteLen;

			// 群成员数量
			obj.setGroupMemberNum(m_baseParse.parseShort(iPos));
			item.setGroupBaseInfoParcel(obj);
			iPos += 2;

			list.add(item);
		}

		return list;
	}

	/*
	 * 查询群组属性返回
	 */
	public GroupInfoParcel queryGroupAttr()
	{
		// Layout: id, name, creator, admin id, an auth byte, brief, an interest byte count with
		// 6-byte entries, then 6-byte region, vehicle code and industry fields, and a 2-byte
		// member count.
		GroupBaseInfoParcel info = new GroupBaseInfoParcel();
		GroupInfoParcel obj = new GroupInfoParcel();
		int iPos = 0;
		// Eight bytes, zeroed before each read, so only the 6 freshly filled bytes are decoded and
		// leftovers from an earlier field cannot mix in.
		byte[] szValue = new byte[8];

		// 群ID
		info.setGroupId(m_baseParse.parseInt(iPos));
		iPos += 4;

		// 群名称
		StructPnd.StructString groupName = m_baseParse.parseLString(iPos);
		info.setGroupName(groupName.mValue);
		iPos += groupName.mByteLen;

		// 创建者
		StructPnd.StructString groupCreator = m_baseParse.parseLString(iPos);
		obj.setCreator_nick_name(groupCreator.mValue);
		iPos += groupCreator.mByteLen;

		// 创建分组管理员ID
		StructPnd.StructString groupAdminId = m_baseParse.parseLString(iPos);
		info.setGroupAdminId(groupAdminId.mValue);
		iPos += groupAdminId.mByteLen;

		// 是否认证用户
		obj.setAuth_type((m_baseParse.parseByte(iPos) == 1) ? 1 : 0);
		iPos += 1;

		// 群简介
		StructPnd.StructString groupBrief = m_baseParse.parseLString(iPos);
		obj.setBrief(groupBrief.mValue);
		iPos += groupBrief.mByteLen;

		// 兴趣列表
		int nInterestCount = m_baseParse.parseByte(iPos);
		iPos += 1;

		// Converts the byte count into an entry count, for example 12 bytes gives 2 interests.
		nInterestCount /= 6;

		ArrayList<Integer> interestArr = new ArrayList<Integer>();

		for (int i = 0; i < nInterestCount; ++i)
		{
			Arrays.fill(szValue, (byte) 0);
			m_baseParse.parseBytes(iPos, szValue, 6);
			try
			{
				int temp = Integer.valueOf(new String(szValue, 0, 6));
				interestArr.add(temp);
			}
			catch (NumberFormatException e)
			{

			}

			iPos += 6;
		}

		// 区域
		Arrays.fill(szValue, (byte) 0);
		m_baseParse.parseBytes(iPos, szValue, 6);
		try
		{
			// A region that is not numeric leaves the region unset while the cursor still moves 6
			// bytes; the same holds for the vehicle code and industry.
			obj.setRegion(Integer.valueOf(new String(szValue, 0, 6)));
		}
		catch (NumberFormatException e)
		{

		}

		iPos += 6;

		// 车牌码
		Arrays.fill(szValue, (byte) 0);
		m_baseParse.parseBytes(iPos, szValue, 6);
		try
		{
			obj.setVehicle_code(Integer.valueOf(new String(szValue, 0, 6)));
		}
		catch (NumberFormatException e)
		{

		}

		iPos += 6;

		// 行业
		Arrays.fill(szValue, (byte) 0);
		m_baseParse.parseBytes(iPos, szValue, 6);
		try
		{
			obj.setIndustry(Integer.valueOf(new String(szValue, 0, 6)));
		}
		catch (NumberFormatException e)
		{

		}

		iPos += 6;

		// 群组人数
		info.setGroupMemberNum(m_baseParse.parseShort(iPos));
		iPos += 2;

		// Interests and base info are attached only after all fields have been read.
		obj.setInterest(interestArr);
		obj.setGroupBaseInfoParcel(info);

		return obj;
	}

	/************************************************ answer group *********************************************/

	/*
	 * 请求加入群组
	 */
	public StructPnd.StructGroupBasicOper recievedRequestJoinGroup()
	{
		// Layout: user id and nickname strings, a group id int, an additional info string and a
		// 6-byte time kept as a Date.
		StructPnd.StructGroupBasicOper obj = new StructPnd.StructGroupBasicOper();
		int iPos = 0;

		// 用户ID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		obj.strUserID = userId.mValue;
		iPos += userId.mByteLen;

		// Nick
		StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
		obj.strNickname = nickname.mValue;
		iPos += nickname.mByteLen;

		// 群ID
		obj.iGroupID = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 附加信息
		StructPnd.StructString info = m_baseParse.parseLString(iPos);
		obj.strAdditionInfo = info.mValue;
		iPos += info.mByteLen;

		// 时间
		obj.tmTime = m_baseParse.parseDateTime(iPos);
		iPos += 6;

		return obj;
	}

	/*
	 * 评判加入群组返回
	 */
	public StructPnd.StructGroupBasicOper recievedvedAssessingJoinGroup()
	{
		// Same as recievedRequestJoinGroup with a result byte after the group id; only 1 counts as
		// passed.
		StructPnd.StructGroupBasicOper obj = new StructPnd.StructGroupBasicOper();
		int iPos = 0;

		// 用户ID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		obj.strUserID = userId.mValue;
		iPos += userId.mByteLen;

		// Nick
		StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
		obj.strNickname = nickname.mValue;
		iPos += nickname.mByteLen;

		// 群ID
		obj.iGroupID = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 评判结果
		byte byValue = m_baseParse.parseByte(iPos);
		obj.bIsPassed = byValue == 1 ? true : false;
		iPos += 1;

		// 附加信息
		StructPnd.StructString info = m_baseParse.parseLString(iPos);
		obj.strAdditionInfo = info.mValue;
		iPos += info.mByteLen;

		// 时间
		obj.tmTime = m_baseParse.parseDateTime(iPos);
		iPos += 6;

		return obj;
	}

	/*
	 * 有新人加入群时通知
	 */
	public StructPnd.StructGroupBasicOper recievedJoinGroupNotify()
	{
		// Layout: user id, nickname, group id and a 6-byte time. There is no result field, so
		// bIsPassed is set true without reading a byte.
		StructPnd.StructGroupBasicOper obj = new StructPnd.StructGroupBasicOper();
		int iPos = 0;

		// 用户ID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		obj.strUserID = userId.mValue;
		iPos += userId.mByteLen;

		// Nick
		StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
		obj.strNickname = nickname.mValue;
		iPos += nickname.mByteLen;

		// 群ID
		obj.iGroupID = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 时间
		obj.tmTime = m_baseParse.parseDateTime(iPos);
		iPos += 6;

		// 同意
		obj.bIsPassed = true;

		return obj;
	}

	/*
	 * 有人离开群时通知
	 */
	public StructPnd.StructGroupBasicOper recievedQuitGroupNotify()
	{
		// Layout: user id, nickname, group id and a 6-byte time kept as a Date.
		StructPnd.StructGroupBasicOper obj = new StructPnd.StructGroupBasicOper();
		int iPos = 0;

		// 用户ID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		obj.strUserID = userId.mValue;
		iPos += userId.mByteLen;

		// Nick
		StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
		obj.strNickname = nickname.mValue;
		iPos += nickname.mByteLen;

		// 群ID
		obj.iGroupID = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 时间
		obj.tmTime = m_baseParse.parseDateTime(iPos);
		iPos += 6;

		return obj;
	}

	/*
	 * 通知用户加入群成功
	 */
	public StructPnd.StructGroupResult recievedLoginGroupVerify()
	{
		// Layout: a user id string that is skipped, a group id int, a success byte and an error
		// string.
		StructPnd.StructGroupResult obj = new StructPnd.StructGroupResult();
		int iPos = 0;

		// 用户ID
		StructPnd.StructString strUserId = m_baseParse.parseLString(iPos);
		iPos += strUserId.mByteLen;

		// 群ID
		obj.nGroupId = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 是否成功
		byte byValue = m_baseParse.parseByte(iPos);
		obj.bSucess = byValue == 1 ? true : false;
		iPos += 1;

		// 错误信息
		StructPnd.StructString strErr = m_baseParse.parseLString(iPos);
		obj.strError = strErr.mValue;
		iPos += strErr.mByteLen;

		return obj;
	}

	/*
	 * 群组成员上线通知
	 */
	public StructPnd.StructGroupUserStatusInfo recievedFriendLoginGroup()
	{
		// Layout: user id, group id, an online byte, longitude, latitude and a 6-byte time that is
		// read but not stored. The user record is attached to the result at the end.
		UserStatusInfoParcel user = new UserStatusInfoParcel();
		StructPnd.StructGroupUserStatusInfo obj = new StructPnd.StructGroupUserStatusInfo();
		int iPos = 0;

		// 用户ID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		user.setUserId(userId.mValue);
		iPos += userId.mByteLen;

		// 群ID
		obj.nGroupId = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 在线状态
		byte byValue = m_baseParse.parseByte(iPos);
		user.setOnline(byValue == 1 ? true : false);
		iPos += 1;

		// 经度
		user.setLongitude(m_baseParse.parseInt(iPos));
		iPos += 4;

		// 纬度
		user.setLatitude(m_baseParse.parseInt(iPos));
		iPos += 4;

		// 本机当前系统时间
		m_baseParse.parseDateTime(iPos);
		iPos += 6;

		obj.GroupUserState = user;

		return obj;
	}

	/*
	 * 接收群消息
	 */
	public StructPnd.StructGroupMessageInfo recievedGroupMessage()
	{
		// Layout: sender id, nickname, group id, body string and a 6-byte time. The message is
		// typed 1 and its time is stored as epoch milliseconds.
		StructPnd.StructMessageInfo msgInfo = new StructPnd.StructMessageInfo();
		StructPnd.StructGroupMessageInfo obj = new StructPnd.StructGroupMessageInfo();
		int iPos = 0;

		// 发送者UserID
		StructPnd.StructString userId = m_baseParse.parseLString(iPos);
		msgInfo.strUserId = userId.mValue;
		iPos += userId.mByteLen;

		// 发送者nick
		StructPnd.StructString nickName = m_baseParse.parseLString(iPos);
		msgInfo.strNickName = nickName.mValue;
		iPos += nickName.mByteLen;

		// 群ID
		obj.nGroupId = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 消息内容
		StructPnd.StructString message = m_baseParse.parseLString(iPos);
		msgInfo.strMessage = message.mValue;
		iPos += message.mByteLen;

		// 时间
		Date date = m_baseParse.parseDateTime(iPos);
		iPos += 6;

		msgInfo.enMsgType = 1;
		msgInfo.tmTime = date.getTime();
		obj.MsgInfo = msgInfo;

		return obj;
	}

	/**
	 * Same layout as recievedLoginGroupVerify, followed by a 6-byte time that is read but not
	 * stored.
	 */
	public StructPnd.StructGroupResult recievedDeleteGroupVerify()
	{
		StructPnd.StructGroupResult obj = new StructPnd.StructGroupResult();
		int iPos = 0;

		// 用户ID
		StructPnd.StructString strUserId = m_baseParse.parseLString(iPos);
		iPos += strUserId.mByteLen;

		// 群ID
		obj.nGroupId = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 是否成功
		byte byValue = m_baseParse.parseByte(iPos);
		obj.bSucess = byValue == 1 ? true : false;
		iPos += 1;

		// 错误信息
		StructPnd.StructString strErr = m_baseParse.parseLString(iPos);
		obj.strError = strErr.mValue;
		iPos += strErr.mByteLen;

		// 时间
		m_baseParse.parseDateTime(iPos);
		iPos += 6;

		return obj;
	}

	/*
	 * 群组被解散
	 */
	public StructPnd.StructGroupBasicOper recievedGroupDeletedNotify()
	{
		// Layout: a user id string, a group id int and a 6-byte time kept as a Date. Unlike the
		// member deletion notice, there is no nickname.
		StructPnd.StructGroupBasicOper obj = new StructPnd.StructGroupBasicOper();
		int iPos = 0;

		// 用户ID
		StructPnd.StructString UserID = m_baseParse.parseLString(iPos);
		obj.strUserID = UserID.mValue;
		iPos += UserID.mByteLen;

		// 群组ID
		obj.iGroupID = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 时间
		Date date = m_baseParse.parseDateTime(iPos);
		obj.tmTime = date;
		iPos += 6;

		return obj;
	}

	/*
	 * 收到群组属性变化返回
	 */
	public StructPnd.StructGroupResult recievedGroupAttrUpdateVerify()
	{
		// Same layout and handling as recievedDeleteGroupVerify.
		StructPnd.StructGroupResult obj = new StructPnd.StructGroupResult();
		int iPos = 0;

		// 用户ID
		StructPnd.StructString strUserId = m_baseParse.parseLString(iPos);
		iPos += strUserId.mByteLen;

		// 群ID
		obj.nGroupId = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 是否成功
		byte byValue = m_baseParse.parseByte(iPos);
		obj.bSucess = byValue == 1 ? true : false;
		iPos += 1;

		// 错误信息
		StructPnd.StructString strErr = m_baseParse.parseLString(iPos);
		obj.strError = strErr.mValue;
		iPos += strErr.mByteLen;

		// 时间
		m_baseParse.parseDateTime(iPos);
		iPos += 6;

		return obj;
	}

	/*
	 * 群组中删除某一个成员
	 */
	public StructPnd.StructGroupBasicOper recievedGroupMemberDeleted()
	{
		// Layout: user id, nickname, group id and a 6-byte time kept as a Date.
		StructPnd.StructGroupBasicOper obj = new StructPnd.StructGroupBasicOper();
		int iPos = 0;

		// 用户ID
		StructPnd.StructString UserID = m_baseParse.parseLString(iPos);
		obj.strUserID = UserID.mValue;
		iPos += UserID.mByteLen;

		// Nick
		StructPnd.StructString nickname = m_baseParse.parseLString(iPos);
		obj.strNickname = nickname.mValue;
		iPos += nickname.mByteLen;

		// 群ID
		obj.iGroupID = m_baseParse.parseInt(iPos);
		iPos += 4;

		// 时间
		Date date = m_baseParse.parseDateTime(iPos);
		obj.tmTime = date;
		iPos += 6;

		return obj;
	}

	/*
	 * 获取用户群列表
	 */
	public List<GroupBaseInfoParcel> recievedSelfGroupList()
	{
		// Layout: a count byte, then per group an id int, an admin id string, a name string and a
		// 2-byte member count. The admin id comes before the name, an order queryGroup does not
		// use.
		List<GroupBaseInfoParcel> list = new ArrayList<GroupBaseInfoParcel>();
		int iPos = 0;

		int iNum = m_baseParse.parseByte(iPos);
		iPos += 1;

		for (int i = 0; i < iNum; ++i)
		{
			GroupBaseInfoParcel item = new GroupBaseInfoParcel();

			// 群ID
			item.setGroupId(m_baseParse.parseInt(iPos));

			iPos += 4;

			// 群组Admin ID
			StructPnd.StructString groupAdminId = m_baseParse.parseLString(iPos);
			item.setGroupAdminId(groupAdminId.mValue);
			iPos += groupAdminId.mByteLen;

			// 群名称
			StructPnd.StructString groupName = m_baseParse.parseLString(iPos);
			item.setGroupName(groupName.mValue);
			iPos += groupName.mByteLen;

			// 群成员数量
			item.setGroupMemberNum(m_baseParse.parseShort(iPos));
			iPos += 2;

			list.add(item);
		}

		return list;
	}

	/*
	 * 预定消息
	 */
	public List<String> receivePresetMsgs()
	{
		// Layout: a count byte followed by that many strings. The Vector is returned through the
		// List type, with the strings in wire order.
		Vector<String> list = new Vector<String>();

		int iPos = 0;

		int iNum = m_baseParse.parseByte(iPos);
		iPos += 1;

		for (int i = 0; i < iNum; ++i)
		{
			StructPnd.StructString value = m_baseParse.parseLString(iPos);
			iPos += value.mByteLen;
			list.add(value.mValue);
		}

		return list;
	}
}
