/*
 * Parses one binary frame at a time and reads typed fields out of its payload. setPackageData
 * copies the raw bytes into the buffer held by m_msg, and preDealWithCmd splits a frame that
 * starts with 0xF5 into a serial number, a command type, a length-prefixed payload and a trailing
 * 2-byte check value. The parseXxx helpers then read fields by payload offset: big-endian
 * integers, BCD dates, coordinates and IP addresses, and fixed-length or length-prefixed strings.
 * All of them read the shared m_msg state, so a frame must be loaded first. parseCRC works only on
 * the array it is given.
 */
package com.teltelio.myclub.tcpclient;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

public class CommandParse implements CommandUtils {
	/**
	 * Number of raw bytes in the current frame; only this many leading bytes of the original-data
	 * buffer belong to it.
	 */
	private int m_iTotalLen;
	private StructPnd.Message m_msg;

	public CommandParse() {
		m_msg = new StructPnd.Message();
		init();
	}

	/**
	 * Parses right away, so the getters and parseXxx calls can be used as soon as the constructor
	 * returns.
	 */
	public CommandParse(byte[] szCmd, int nLen) {
		m_msg = new StructPnd.Message();
		init();
		setPackageData(szCmd, nLen);
	}

	/**
	 * Zeroes every header field and clears both buffers in place, so getters return zeros until a
	 * frame is parsed.
	 */
	public void init() {
		m_iTotalLen = 0;
		m_msg.m_iBegin = 0;
		m_msg.m_iCmdType = 0;
		m_msg.m_iDataContentLen = 0;
		m_msg.m_iVerifyCode = 0;
		m_msg.m_iSN = 0;

		Arrays.fill(m_msg.m_szDataContent, (byte) 0);
		Arrays.fill(m_msg.m_szOriginalData, (byte) 0);
	}

	public int getPackageContentLen() {
		return m_iTotalLen;
	}

	/**
	 * Returns the internal buffer itself, not a copy; a later init or setPackageData overwrites
	 * what the caller holds.
	 */
	public byte[] getPackageContent() {
		return m_msg.m_szOriginalData;
	}

	public int getDataContentLen() {
		return m_msg.m_iDataContentLen;
	}

	public byte[] getDataContent() {
		return m_msg.m_szDataContent;
	}

	public short getSN() {
		return m_msg.m_iSN;
	}

	public int getCmdType() {
		return m_msg.m_iCmdType;
	}

	/**
	 * Does not call init first, so a frame that preDealWithCmd rejects early keeps header fields
	 * from the previous frame.
	 */
	public void setPackageData(byte[] szCmd, int nLen) {
		// Frames longer than 4096 bytes are dropped here and all earlier state is kept.
		if (nLen > 4096)
			return;
		m_iTotalLen = nLen;
		for (int i = 0; i < nLen; i++) {
			m_msg.m_szOriginalData[i] = szCmd[i];
		}
		preDealWithCmd(); // 先对原始数据进行下预处理
	}

	/**
	 * Layout: byte 0 start marker, bytes 1-2 serial number, byte 3 command type, bytes 4-5 payload
	 * length, payload from byte 6, and the last two bytes the check value; returns true only when
	 * the marker is 0xF5 and the length fits.
	 */
	public boolean preDealWithCmd() { // 预处理命令
		boolean bResult = false;
		if (m_iTotalLen < 2 || m_iTotalLen > m_msg.m_szOriginalData.length)
			return bResult;
		byte szVerifyCode[] = new byte[2];
		// The check value is taken from the last two bytes of the frame, whatever the marker turns
		// out to be.
		copySubByteArray(m_msg.m_szOriginalData, 2, szVerifyCode, m_iTotalLen - 2);
		m_msg.m_iVerifyCode = (short) decodeBigEndian(szVerifyCode, 0, 2);

		int nPos = 0;

		m_msg.m_iBegin = m_msg.m_szOriginalData[0];
		if((m_msg.m_iBegin & 0xff) == 0xf5){
			byte szSN[] = new byte[2];
			// The pre-increment moves nPos to 1, so the serial number is read from bytes 1-2 and
			// nPos then reaches 3 for the command byte.
			copySubByteArray(m_msg.m_szOriginalData, 2, szSN, ++nPos);
			m_msg.m_iSN = (short) decodeBigEndian(szSN, 0, 2);
			nPos += 2;

			m_msg.m_iCmdType = m_msg.m_szOriginalData[nPos++];
			byte szDataLen[] = new byte[2];
			copySubByteArray(m_msg.m_szOriginalData, 2, szDataLen, nPos);
			// Cast to short, so a length of 0x8000 or more turns negative and is rejected by the
			// check below.
			m_msg.m_iDataContentLen = (short) (decodeBigEndian(szDataLen, 0, 2));
			nPos += 2;

			// The length must fit both the payload buffer and the bytes actually received after
			// the 6-byte header; a rejected frame reports a payload length of 0.
			if (m_msg.m_iDataContentLen < 0
					|| m_msg.m_iDataContentLen > m_msg.m_szDataContent.length
					|| nPos + m_msg.m_iDataContentLen > m_iTotalLen) {
				m_msg.m_iDataContentLen = 0;
				return bResult;
			}

			copySubByteArray(m_msg.m_szOriginalData, m_msg.m_iDataContentLen, m_msg.m_szDataContent, nPos);

			if (m_msg.m_iCmdType == 0x14) {
			}

			bResult = true;
		}

		return bResult;
	}

	/**
	 * Reads six BCD bytes (year, month, day, hour, minute, second); byte 0x59 gives 5*10+9=59, and
	 * each value is printed with two digits.
	 */
	public String parseDateTimeToString(int nPos) {
		String sResult = null;

		if (nPos > m_msg.m_iDataContentLen - 1 || nPos < 0) {
			return sResult;
		}

		int iyear = (m_msg.m_szDataContent[nPos] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos] & 0x0F);
		int imonth = (m_msg.m_szDataContent[nPos + 1] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos + 1] & 0x0F);
		int iday = (m_msg.m_szDataContent[nPos + 2] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos + 2] & 0x0F);
		int ihour = (m_msg.m_szDataContent[nPos + 3] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos + 3] & 0x0F);
		int iminute = (m_msg.m_szDataContent[nPos + 4] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos + 4] & 0x0F);
		int isecond = (m_msg.m_szDataContent[nPos + 5] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos + 5] & 0x0F);

		sResult = String.format("%02d-%02d-%02d %02d:%02d:%02d", iyear,
				imonth, iday, ihour, iminute, isecond);

		return sResult;
	}

	/**
	 * Decodes the same six BCD bytes as parseDateTimeToString, treating the year as an offset from
	 * 2000.
	 */
	public Date parseDateTime(int nPos) {
		Date result = null;

		if (nPos > m_msg.m_iDataContentLen - 1 || nPos < 0) {
			return result;
		}

		int iyear = (m_msg.m_szDataContent[nPos] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos] & 0x0F);
		int imonth = (m_msg.m_szDataContent[nPos + 1] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos + 1] & 0x0F);
		int iday = (m_msg.m_szDataContent[nPos + 2] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos + 2] & 0x0F);
		int ihour = (m_msg.m_szDataContent[nPos + 3] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos + 3] & 0x0F);
		int iminute = (m_msg.m_szDataContent[nPos + 4] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos + 4] & 0x0F);
		int isecond = (m_msg.m_szDataContent[nPos + 5] >> 4) * 10
				+ (m_msg.m_szDataContent[nPos + 5] & 0x0F);

		// Any field out of range gives the current time instead of null; only an out-of-range nPos
		// gives null.
		if (iyear + 2000 >= 1900 && imonth > 0 && imonth <= 12 && iday != 0
				&& iday < 32 && ihour <= 23 && iminute <= 59 && isecond <= 59) {
			// The Date constructor takes years since 1900 and a 0-based month, hence the two
			// adjustments.
			result = new Date(iyear + 2000 - 1900, imonth - 1, iday, ihour,
					iminute, isecond);
		}
		else
			result = new Date();

		return result;
	}

	/**
	 * Four BCD bytes: century, year within the century, month, day; bytes 0x19 and 0x85 give
	 * 19*100+85=1985.
	 */
	public Date parseBirthday(int nPos) {
		Date result = null;

		if (nPos > m_msg.m_iDataContentLen - 1 || nPos < 0) {
			return result;
		}
		// Masking after the shift keeps bytes of 0x80 and above from going negative.
		int iCentury = (m_msg.m_szDataContent[nPos] >> 4 & 0x0F) * 10
				+ (m_msg.m_szDataContent[nPos] & 0x0F);
		int iyear = (m_msg.m_szDataContent[nPos + 1] >> 4 & 0x0F) * 10
				+ (m_msg.m_szDataContent[nPos + 1] & 0x0F);
		int imonth = (m_msg.m_szDataContent[nPos + 2] >> 4 & 0x0F) * 10
				+ (m_msg.m_szDataContent[nPos + 2] & 0x0F);
		int iday = (m_msg.m_szDataContent[nPos + 3] >> 4 & 0x0F) * 10
				+ (m_msg.m_szDataContent[nPos + 3] & 0x0F);
		if (iCentury * 100 + iyear >= 1900 && imonth > 0 && imonth <= 12
				&& iday > 0 && iday < 32)
			result = new Date(iCentury * 100 + iyear - 1900, imonth - 1, iday);
		else
			result = new Date();

		return result;
	}

	/**
	 * Ten BCD bytes hold two numbers of five bytes each: four integer digits then six decimal
	 * digits.
	 */
	public StructPnd.StructGeoPt parseJWD(int nPos) {

		StructPnd.StructGeoPt geopt = new StructPnd.StructGeoPt();
		if (nPos > m_msg.m_iDataContentLen - 1 || nPos < 0) {
			return geopt;
		}
		// Bytes 01 13 25 00 00 give 0*1000+1*100+1*10+3+2/10+5/100 = 113.25.
		geopt.dX = (float) ((m_msg.m_szDataContent[nPos] >> 4 & 0x0F) * 1000
				+ (m_msg.m_szDataContent[nPos] & 0x0F) * 100
				+ (m_msg.m_szDataContent[nPos + 1] >> 4 & 0x0F) * 10
				+ (m_msg.m_szDataContent[nPos + 1] & 0x0F)
				+ (m_msg.m_szDataContent[nPos + 2] >> 4 & 0x0F) / 10.0f
				+ (m_msg.m_szDataContent[nPos + 2] & 0x0F) / 100.0f
				+ (m_msg.m_szDataContent[nPos + 3] >> 4 & 0x0F) / 1000.0f
				+ (m_msg.m_szDataContent[nPos + 3] & 0x0F) / 10000.0f
				+ (m_msg.m_szDataContent[nPos + 4] >> 4 & 0x0F) / 100000.0f
				+ (m_msg.m_szDataContent[nPos + 4] & 0x0F) / 1000000.0f);

		geopt.dY = (float) ((m_msg.m_szDataContent[nPos + 5] >> 4 & 0x0F) * 1000
				+ (m_msg.m_szDataContent[nPos + 5] & 0x0F) * 100
				+ (m_msg.m_szDataContent[nPos + 6] >> 4 & 0x0F) * 10
				+ (m_msg.m_szDataContent[nPos + 6] & 0x0F)
				+ (m_msg.m_szDataContent[nPos + 7] >> 4 & 0x0F) / 10.0f
				+ (m_msg.m_szDataContent[nPos + 7] & 0x0F) / 100.0f
				+ (m_msg.m_szDataContent[nPos + 8] >> 4 & 0x0F) / 1000.0f
				+ (m_msg.m_szDataContent[nPos + 8] & 0x0F) / 10000.0f
				+ (m_msg.m_szDataContent[nPos + 9] >> 4 & 0x0F) / 100000.0f
				+ (m_msg.m_szDataContent[nPos + 9] & 0x0F) / 1000000.0f);

		return geopt;
	}

	public String parseServerIp(int iPos, int iLen) { // each octet is 4 BCD digits in 2 bytes
		StringBuilder str = new StringBuilder();
		String sresult = "";
		int ip;

		if (iPos > m_msg.m_iDataContentLen - 1 || iPos < 0) {
			return sresult;
		}

		ip = (m_msg.m_szDataContent[iPos] >> 4 & 0x0F) * 1000
				+ (m_msg.m_szDataContent[iPos] & 0x0F) * 100
				+ (m_msg.m_szDataContent[iPos + 1] >> 4 & 0x0F) * 10
				+ (m_msg.m_szDataContent[iPos + 1] & 0x0F);

		// Octets are joined with dots; bytes 01 92 give the octet 192.
		str.append(ip + ".");

		ip = (m_msg.m_szDataContent[iPos + 2] >> 4 & 0x0F) * 1000
				+ (m_msg.m_szDataContent[iPos + 2] & 0x0F) * 100
				+ (m_msg.m_szDataContent[iPos + 3] >> 4 & 0x0F) * 10
				+ (m_msg.m_szDataContent[iPos + 3] & 0x0F);

		str.append(ip + ".");

		ip = (m_msg.m_szDataContent[iPos + 4] >> 4 & 0x0F) * 1000
				+ (m_msg.m_szDataContent[iPos + 4] & 0x0F) * 100
				+ (m_msg.m_szDataContent[iPos + 5] >> 4 & 0x0F) * 10
				+ (m_msg.m_szDataContent[iPos + 5] & 0x0F);

		str.append(ip + ".");

		ip = (m_msg.m_szDataContent[iPos + 6] >> 4 & 0x0F) * 1000
				+ (m_msg.m_szDataContent[iPos + 6] & 0x0F) * 100
				+ (m_msg.m_szDataContent[iPos + 7] >> 4 & 0x0F) * 10
				+ (m_msg.m_szDataContent[iPos + 7] & 0x0F);

		str.append(ip);

		sresult = str.toString();
		return sresult;
	}

	/**
	 * Only nPos is range-checked, and the bytes are decoded with the platform default charset.
	 */
	public String parseString(int nPos, int nLen) {
		String sResult = "";
		if (nPos > m_msg.m_iDataContentLen - 1 || nPos < 0) {
			return sResult;
		}
		byte[] byValue = new byte[nLen];
		for (int i = 0; i < nLen; i++) {
			byValue[i] = m_msg.m_szDataContent[nPos + i];
		}
		sResult = new String(byValue);
		return sResult;
	}
	
	/**
	 * Reads a string whose first byte is an unsigned length (0-255), followed by that many bytes.
	 */
	public StructPnd.StructString parseLString(int nPos) {
		StructPnd.StructString sResult = new StructPnd.StructString();
		if (nPos > m_msg.m_iDataContentLen - 1 || nPos < 0) {
			return sResult;
		}
		int ilen = m_msg.m_szDataContent[nPos] & 0xFF;

		if (ilen > 0) {
			byte[] byValue = new byte[ilen];
			for (int i = 0; i < ilen; i++) {
				byValue[i] = m_msg.m_szDataContent[nPos + i + 1];
			}
			try {
				// Decoded as GB2312; if that charset is unsupported, it falls back to the platform
				// default.
				sResult.mValue = new String(byValue, "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				sResult.mValue = new String(byValue);
			}
			// The literal text "null" is turned into an empty string.
			if (sResult.mValue != null && sResult.mValue.equals("null")) {
				sResult.mValue = "";
			}
			// mByteLen counts the length byte plus the text, so callers can add it to nPos to
			// reach the next field.
			sResult.mByteLen = ilen + 1;
		} else
			sResult.mByteLen = 1;
		return sResult;
	}

	
	/**
	 * Writes nLen payload bytes starting at nPos into the caller's array from index 0; a null
	 * array leaves nothing written.
	 */
	public void parseBytes(int nPos, byte[] szValues, int nLen) {
		if (szValues == null)
			return;

		for (int i = 0; i < nLen; i++) {
			szValues[i] = m_msg.m_szDataContent[nPos + i];
		}
	}

	
	/**
	 * Returns the raw signed byte; an out-of-range offset also returns 0, which cannot be told
	 * apart from a real zero byte.
	 */
	public byte parseByte(int nPos) {
		if (nPos > m_msg.m_iDataContentLen - 1 || nPos < 0) {
			return 0;
		}
		return m_msg.m_szDataContent[nPos];
	}

	public short parseShort(int nPos) {
		short i = 0;
		if (nPos > m_msg.m_iDataContentLen - 1 || nPos < 0) {
			return i;
		}
		byte[] byValue = new byte[2];
		for (i = 0; i < 2; i++) {
			byValue[i] = m_msg.m_szDataContent[nPos + i];
		}
		// Bytes 0x01 0x02 give 258; a first byte of 0x80 or more gives a negative short.
		i = (short)(decodeBigEndian(byValue, 0, 2));
		return i;
	}

	public int parseInt(int nPos) {
		int result = 0;
		if (nPos > m_msg.m_iDataContentLen - 1 || nPos < 0) {
			return result;
		}
		byte[] byValue = new byte[4];
		for (int j = 0; j < 4; j++) {
			byValue[j] = m_msg.m_szDataContent[nPos + j];
		}
		// The unsigned 4-byte value is cast down, so FF FF FF FF becomes -1.
		result = (int)(decodeBigEndian(byValue, 0, 4));
		return result;
	}

	
	/**
	 * Argument order is source, count, destination, source offset; the destination is always
	 * filled from index 0.
	 */
	public void copySubByteArray(byte[] bySource, int nLen, byte[] byDest, int nPos) {
		if (bySource == null || nLen <= 0)
			return;
		for (int i = 0; i < nLen; i++) {
			byDest[i] = bySource[nPos + i];
		}
	}

	/**
	 * Each step shifts the total left one byte and ORs in the next byte as unsigned; {0x12, 0x34}
	 * gives 0x1234 = 4660. Up to eight bytes fit in the long.
	 */
	public static final long decodeBigEndian(byte[] value, int offest, int size) {
		long result = 0;

		for (int i = 0; i < size; i++)
			result = result << 8 | value[offest + i] & 0xFF;

		return result;
	}
	
	/**
	 * CRC over the first len bytes of byValue using polynomial 0x1021 and a starting value of 0,
	 * with each byte processed most significant bit first.
	 */
	public short parseCRC(byte [] byValue,short len){
		
		short	crc = 0;	
		int     byteIndex = 0;
		short   remain = len;
		
		// A len of 0 processes no bytes and returns 0.
		while(remain-- != 0){
		
			// The mask halves from 0x80 to 0x01 and then reaches 0, giving eight passes per byte.
			for(short a=(short) 0x0080; a!=0; a=(short)(a/2)){
			
				// The sign bit of the short is the CRC's top bit; crc*2 widens to int, and the
				// short cast drops the bit shifted out.
				if((crc&0x8000) != 0){
				
					crc = (short)(crc*2);
					crc ^= 0x1021;					
				} else{ crc = (short)(crc*2); }

				if(((int)byValue[byteIndex]&a) != 0)  crc = (short) (crc ^ 0x1021);
			}
			byteIndex++;
		}

		return crc ;
		
	}
}
