/*
 * Builds binary command frames for a TCP client. Callers fill a payload buffer with the assemble
 * helpers, each writing one fixed encoding (packed BCD digits, big-endian integers or
 * length-prefixed bytes) at an offset the caller picks. They then call assembleCMD with the
 * payload length, which copies the payload behind a six-byte header and appends a CRC16. The
 * finished frame is read back through getPackageContent and getPackageLen. The send sequence
 * number is static, so all instances share and advance one counter.
 */
package com.teltelio.myclub.tcpclient;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CommandAssemble implements CommandUtils 
{
	/**
	 * assembleCMD advances this before stamping each frame, so the first frame carries 1, and
	 * after 0xFFFF the counter restarts at 1, never 0.
	 */
	private static int m_iSendSN = 0;
	
	private StructPnd.Message m_msg = new StructPnd.Message();
	/**
	 * Length of the last assembled frame including the CRC; init does not reset it.
	 */
	private short m_iTotalLen;
	
	public CommandAssemble()
	{
		init();
	}
	
	public CommandAssemble(int nCommandType)
	{
		init();
	
		m_msg.m_iCmdType = (byte)nCommandType;
	}
	
	public void init()
	{
		// Zero-filling both buffers stops bytes from an earlier, longer frame from staying behind
		// a shorter payload when an instance is reused.
		m_msg.m_iBegin = 0;
		m_msg.m_iCmdType = 0;
		m_msg.m_iDataContentLen = 0;
		m_msg.m_iVerifyCode = 0;
		m_msg.m_iSN = 0;
		
		Arrays.fill(m_msg.m_szDataContent, (byte)0);
		Arrays.fill(m_msg.m_szOriginalData, (byte)0);
		
	}
	
	public int getPackageLen()
	{
		return m_iTotalLen;
	}
	
	public byte[] getPackageContent()
	{
		return m_msg.m_szOriginalData;
	}
	
	public int getSendSN()
	{
		// Returns the shared counter, which is the SN of the latest frame built by any instance,
		// not necessarily this one.
		return m_iSendSN;
	}
	
	//设置数据包类型
	public void setCmdType(int nCommandType)
	{
		m_msg.m_iCmdType = (byte)nCommandType;
	}
	
	//申明commandContent长度足够
	public void setCmdDataContent(byte[] szCmdContent, int nLen)
	{
		// Copies into the payload from offset 0; nLen must not exceed either array's length.
		for (int i = 0; i < nLen;i++)
		{
			m_msg.m_szDataContent[i] = szCmdContent[i];
		}
	}
	
	//组成心跳包
	public void assembleKeepAlive(int nCommandType)
	{
		int nPos = 0;
		
		setCmdType(nCommandType);
		// nPos doubles as the payload length, so a keep-alive is an empty frame of 8 bytes: 6
		// header bytes plus 2 CRC bytes.
		assembleCMD(nPos);
	}
	
	public void assembleCMD(int nDataContentLen)
	{
		int nPos = 0;
		
		// Lengths above 0xFF8 (4088) return before anything is built, which leaves the previous
		// frame and the SN untouched.
		if (nDataContentLen > 0xFF8)
		{
			return;
		}
		
		if (m_iSendSN >= 0xFFFF)
		{
			m_iSendSN = 1;
		}else
		{
			++m_iSendSN;
		}
		
		// Header layout: 0xF5, SN in 2 big-endian bytes, command type in 1 byte, payload length in
		// 2 big-endian bytes, so the payload starts at offset 6.
		m_msg.m_iBegin = (byte)0xf5;
		m_msg.m_iSN = (short)m_iSendSN;
		m_msg.m_iDataContentLen = (short)nDataContentLen;
	
		//SN、Length、Command type
		nPos = 0;
		m_msg.m_szOriginalData[nPos++] = m_msg.m_iBegin;
		encodeBigEndian(m_msg.m_szOriginalData, nPos, m_msg.m_iSN, 2);
		nPos += 2;
		m_msg.m_szOriginalData[nPos++] = m_msg.m_iCmdType;
		encodeBigEndian(m_msg.m_szOriginalData, nPos, m_msg.m_iDataContentLen, 2);
		nPos += 2;
	
		//实际帧长度
		m_iTotalLen = (short)(nPos + m_msg.m_iDataContentLen);
		
		//写入数据内容
		for (int i = 0; i < m_msg.m_iDataContentLen; ++i)
		{
			m_msg.m_szOriginalData[nPos + i] = m_msg.m_szDataContent[i];
		}
	
		//计算校验码
		m_msg.m_iVerifyCode = CRC16(m_msg.m_szOriginalData, m_iTotalLen);
		
		//校验值写入
		encodeBigEndian(m_msg.m_szOriginalData, m_iTotalLen, m_msg.m_iVerifyCode, 2);
		m_iTotalLen += 2;
	}
	
	public void assembleBirthday(Date date, int nPos)
	{
		// Writes four bytes at nPos with two decimal digits per byte. A century of 19 becomes 0x19
		// and a day of 7 becomes 0x07.
		byte[] byTime = new byte[4];
	
		// Four BCD bytes: century, year within the century, month, day. getMonth() counts from 0,
		// so one is added to send the calendar month.
		byTime[0] = (byte)(((date.getYear() + 1900) / 100 / 10) << 4 | ((date.getYear() + 1900) / 100 % 10));
		byTime[1] = (byte)(((date.getYear() + 1900) % 100 / 10) << 4 | ((date.getYear() + 1900) % 100 % 10));
		byTime[2] = (byte)((date.getMonth() + 1) / 10 << 4 | ((date.getMonth() + 1) % 10)) ;
		byTime[3] = (byte)((date.getDate()) / 10 << 4 | (date.getDate()) % 10);
		
		for (int i = 0; i < 4;i++)
		{
			m_msg.m_szDataContent[nPos + i] = byTime[i];
		}

	}
	
	public void assembleDateTime(int nPos)
	{
		// getMonth() counts from 0, so one is added to send the calendar month.
		Date date = new Date();
		assembleDateTime(nPos, (date.getYear() + 1900), date.getMonth() + 1, date.getDate(), 
									date.getHours(), date.getMinutes(), date.getSeconds());
	}
	
	public void assembleDateTime(int nPos, int nYear, int nMonth, int nDay, int nHour, int nMin, int nSec)
	{
		// Writes six packed-BCD bytes at nPos: two-digit year, month, day, hour, minute, second,
		// with the century dropped. Each field must be 0–99, so hour 23 becomes 0x23 and minute 5
		// becomes 0x05.
		byte[] byTime = new byte[6];
	
		//输入年为正常年份
		byTime[0] = (byte)((nYear % 100 / 10 << 4) | (nYear % 100 % 10));
		byTime[1] = (byte)(nMonth / 10 << 4 | (nMonth % 10)) ;
		byTime[2] = (byte)((nDay) / 10 << 4 | (nDay) % 10);
		byTime[3] = (byte)((nHour) / 10 << 4 | (nHour) % 10);
		byTime[4] = (byte)((nMin) / 10 << 4 | (nMin) % 10);
		byTime[5] = (byte)((nSec) / 10 << 4 | (nSec) % 10);
		
		for (int i = 0; i < 6;i++)
		{
			m_msg.m_szDataContent[nPos + i] = byTime[i];
		}

	}
	
	public void assembleVehicleId(byte[] pszVehicleId, int nPos, int nLen)
	{
		for (int i = 0; i < nLen; ++i)
		{
			m_msg.m_szDataContent[nPos + i] = pszVehicleId[i];
		}
	}
	
	public void assembleJWD(double dx, double dy, int nPos)
	{	
		// Writes ten bytes: five for dx at nPos, then five for dy at nPos + 5. The first byte
		// holds the hundreds digit in its low nibble, the second holds tens and ones, and the last
		// three hold six fraction digits, two per byte. For example, 12.5 encodes as 0x00 0x12
		// 0x50 0x00 0x00.
		byte szdx[] = new byte[5];
		int high, mid, low;
		high = (int)(dx / 100);
		mid = (int)dx % 100 / 10;
		low = (int)dx % 100 % 10;
		double selfval =  dx - (int)dx;
		int ip1, ip2, ip3, ip4, ip5, ip6;
		ip1 = (int)(selfval * 10);
		// Each fraction digit is the truncated scaled value minus the digits already taken, so ip2
		// is the hundredths digit alone.
		ip2 = (int)(selfval * 100) - ip1 * 10;
		ip3 = (int)(selfval * 1000) - ip1 * 100 - ip2 * 10;
		ip4 = (int)(selfval * 10000) - ip1 * 1000 - ip2 * 100 - ip3 * 10;
		ip5 = (int)(selfval * 100000) - ip1 * 10000 - ip2 * 1000 - ip3 * 100 - ip4 * 10;
		ip6 = (int)(selfval * 1000000) - ip1 * 100000 - ip2 * 10000 - ip3 * 1000 - ip4 * 100 - ip5 * 10;
		
		szdx[0] = (byte) (0x0f &(high) | 0);
		szdx[1] = (byte) (mid << 4 | (low) & 0x0f);
		szdx[2] = (byte) (ip1 << 4 | (ip2) & 0x0f);
		szdx[3] = (byte) (ip3 << 4 | (ip4) & 0x0f);
		szdx[4] = (byte) (ip5 << 4 | (ip6) & 0x0f);
		for (int i = 0; i < 5;i++)
		{
			m_msg.m_szDataContent[nPos + i] = szdx[i];
		}
		
		high = (int)(dy / 100);
		mid =(int) dy % 100 / 10;
		low = (int)dy % 100 % 10;
		selfval =  dy - (int)dy;
		ip1 = (int)(selfval * 10);
		ip2 = (int)(selfval * 100) - ip1 * 10;
		ip3 = (int)(selfval * 1000) - ip1 * 100 - ip2 * 10;
		ip4 = (int)(selfval * 10000) - ip1 * 1000 - ip2 * 100 - ip3 * 10;
		ip5 = (int)(selfval * 100000) - ip1 * 10000 - ip2 * 1000 - ip3 * 100 - ip4 * 10;
		ip6 = (int)(selfval * 1000000) - ip1 * 100000 - ip2 * 10000 - ip3 * 1000 - ip4 * 100 - ip5 * 10;
		byte szdy[] = new byte[5];
		szdy[0] = (byte) (0x0f &(high) | 0);
		szdy[1] = (byte) (mid << 4 | (low) & 0x0f);
		szdy[2] = (byte) (ip1 << 4 | (ip2) & 0x0f);
		szdy[3] = (byte) (ip3 << 4 | (ip4) & 0x0f);
		szdy[4] = (byte) (ip5 << 4 | (ip6) & 0x0f);
		
		for (int i = 0; i < 5;i++)
		{
			m_msg.m_szDataContent[nPos + 5 + i] = szdy[i];
		}
		
	
	}
	
	public void assembleSpeed(double dSpeed, int iPos)//dSpeed 机车速度
	{
	    //speed不大于1000
		if(dSpeed > 1000)
		{
			return;
		}
		
		int high, mid, low;
		high = (int)dSpeed / 100;
		mid = (int)dSpeed % 100 / 10;
		low = (int)dSpeed % 100 % 10;
		double dTemp = dSpeed - (int)dSpeed;
		int nTempXiaoshu1, nTempXiaoshu2;
		nTempXiaoshu1 = (int)(dTemp * 10);
		nTempXiaoshu2 = (int)(dTemp * 100) - nTempXiaoshu1 * 10;
		
		byte szTemp[] = new byte[3];
		szTemp[0] = (byte)(0x0f &(high) | 0);
		szTemp[1] = (byte)(mid << 4 | (low) & 0x0f);
		szTemp[2] = (byte)(nTempXiaoshu1 << 4 | (nTempXiaoshu2) & 0x0f);
		
		for (int i = 0; i < 3;i++)
		{
			m_msg.m_szDataContent[iPos + i] = szTemp[i];
		}
	}
	
	public void assembleAzimuth(short nValue, int iPos)
	{
		byte szHigh, szLow;
		
		int high, mid, low;
		// Two BCD bytes for a value of 0–999: 270 becomes 0x02 0x70.
		high = (int)nValue / 100;
		mid = (int)nValue % 100 / 10;
		low = (int)nValue % 100 % 10;
		
		szHigh = (byte)(0x0f &(high) | 0);
		szLow = (byte)(mid << 4 | (low) & 0x0f);
		
		m_msg.m_szDataContent[iPos] = szHigh;
		m_msg.m_szDataContent[iPos + 1] = szLow; 
	}
	
	public void assembleMileage(double dMileage, int iPos)
	{		
		// Writes six BCD bytes at iPos: ten integer digits, then two fraction digits. For example,
		// 1234.567 becomes 0x00 0x00 0x00 0x12 0x34 0x57.
		int n1 = 0, n2 = 0;
		
		//得到整数部分和小数部分
		int nInt = (int)dMileage;//整数部分
		double dFpart = dMileage - nInt;//小数部分
		
		//对小数部分进行四舍五入
		dFpart += 5 * Math.pow(10, -3);
		
		//取小数后两位
		int nFpart = (int)(dFpart * (int)Math.pow(10, 2));
		// Because 0.005 was added before truncation, 9.999 yields 100 hundredths here, which this
		// branch turns into 10.00.
		if (nFpart >= 100)
		{
			nFpart -= 100;
			nInt++;
		}

		int nCharPos = iPos;
		int nNum = nInt;
		int nCount = 12;
		int nDivision = (int)Math.pow(10, 9);
		// Even-numbered digits fill the high nibble and each odd-numbered digit completes a byte,
		// so twelve digits fill six bytes.
		for (int i = 0; i < nCount; i++)
		{
			//每个char里面要放两个数字
			if (i % 2 == 0)
			{
				//放到高四位
				n1 = (int)(nNum / nDivision);
			}else
			{			
				//放到低四位
				n2 = (int)(nNum / nDivision);
			}
			
			nNum = nNum % nDivision;
			nDivision /= 10;

			if (i % 2 != 0)
			{
				m_msg.m_szDataContent[nCharPos++] = (byte)(n1 << 4 | n2 & 0xf);
			}
			
			// After the tenth digit the divisor has fallen to 0, so it is reset to 10 and the
			// rounded hundredths fill the last two digit slots.
			if (i == 9)
			{
				nNum = nFpart;
				nDivision = (int)Math.pow(10, 1);
			}
		}

	}
	
	public void assembleUIntArray(List<Integer> Array, int iPos)
	{
		byte[] szTmp = new byte[6];//6个字节
		// Writes a length byte holding the byte count (6 per element, not the element count), then
		// each integer as six zero-padded ASCII digits. [42, 7] writes 12, "000042", "000007".
		// Only the first six characters of each formatted number are copied.
		int nCount = Array.size();
	
		//加入数组长度
		assembleByte((byte)(nCount * szTmp.length), iPos);
		
		byte[] value;
		iPos++;
		for (int j = 0; j < nCount; j++)
		{
			//将数字按照6位表示，不够的填零
			value = String.format("%06d", Array.get(j)).getBytes();
			
			for (int k = 0; k < szTmp.length;k++)
			{
				szTmp[k] = value[k];
			}
			
			assembleByteArray(szTmp, iPos, szTmp.length);
			
			iPos += szTmp.length;
		}
		
	}
	
	public void assembleShort(int nOffest, long value)
	{
		encodeBigEndian(m_msg.m_szDataContent , nOffest, value, 2);
	}
	
	public void assembleInt(int nOffest, long value)
	{
		encodeBigEndian(m_msg.m_szDataContent, nOffest, value, 4);
	}
	
	public void assembleLString(byte[] pszValue, int iPos, int iLen)
	{
		// Writes one length byte followed by iLen bytes, so the field takes iLen + 1 positions
		// from iPos.
		m_msg.m_szDataContent[iPos] = (byte)iLen;
		for (int i = 0; i < iLen;i++)
		{
			m_msg.m_szDataContent[iPos + 1 + i] = pszValue[i];
		}
	}
	
	public void assembleByte(byte cValue, int iPos)
	{
		m_msg.m_szDataContent[iPos] = cValue;
	}
	
	public void assembleByteArray(byte[] szValue, int nPos, int nLen)
	{
		for (int i = 0; i < nLen;i++)
		{
			m_msg.m_szDataContent[nPos + i] = szValue[i];
		}
	}
	
	//对于大端而言，最高有效字节位于地址空间的最低地址端
	public void encodeBigEndian(byte[] dest, int nOffest, long value, int size)
	{
		// Writes the low size bytes of value, most significant first: 0x1234 with size 2 gives
		// 0x12 0x34, and any higher bits are dropped.
		int offest = nOffest;
		for (int i = 0; i < size; ++i)
			dest[offest++] = (byte)(value >> (size-i-1)*8);
	}
	
	public static void outputDataLog(String title, byte[] value, int length)
	{
	}
	
	public void copySubByteArray(byte[] bySource, int nLen, byte[] byDest, int nPos)
	{
		// Copies nLen bytes from bySource starting at nPos into byDest starting at 0. A null
		// source or a non-positive length leaves byDest as it was.
		if (bySource != null && nLen > 0)
		{
			for (int i = 0; i < nLen;i++)
			{
				byDest[i] = bySource[nPos + i];
			}
		}
	}
	
	//计算CRC校验码
	public short CRC16(byte[] data, int length)
	{
		// Bitwise CRC with polynomial 0x1021 and initial value 0, fed most-significant bit first.
		// data needs room for length + 2 bytes, because two zeros are appended there and fed
		// through the register to flush the message bits into the final remainder.
		short crc = 0;
		short flag;
		short c1;
		short crcPolynomial = 0x1021;//x^16 + x^12 + x^5 + 1
	
		//在命令数据人末尾加两个字节0
		data[length] = 0;
		data[length + 1] = 0;
	
		//循环对字节进行操作
		for(short j = 0; j < length + 2; j++)
		{
			c1 = data[j];
	
			//对于每一字节
			for(short i = 8; i > 0; i--)
			{
				// flag keeps the register's top bit from before the shift; when it was set, the
				// polynomial is XORed in after shifting.
				flag = (short)(0x8000 & crc);
				crc <<= 1;
				c1 <<= 1;
				// After each shift, bit 8 of c1 holds the next message bit, from bit 7 down to bit
				// 0 over the eight passes. The sign extension of a negative byte sits above bit 8
				// and is never tested.
				if ((c1 & 0x0100) != 0)
				{
					crc |= 1;
				}
				if (flag != 0)
				{
					crc ^= crcPolynomial;
				}
			}
		}

	
		return crc;
	}

}
