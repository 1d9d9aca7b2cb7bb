/*
 * Stand-in for the club server's field encoding (the server is not available). Reads and writes the body fields
 * of the club protocol the app's com.teltelio.myclub.tcpclient classes use: B/H2/I4 big-endian, S (1 length byte +
 * GB2312), T6 BCD date-time, D4 BCD birthday, C6 six ASCII digits, L code list (byte count, then C6 items) and the
 * 15-byte device code. Dates carry a 1-based month both ways.
 */
package com.teltelio.stubs.club;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClubCodec {
	static final Charset GB2312 = Charset.forName("GB2312");

	static int bcd(int v) {
		return (v / 10 % 10) << 4 | v % 10;
	}

	static int unBcd(int b) {
		return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
	}

	public static class Writer {
		private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

		public Writer b(int v) {
			mOut.write(v);
			return this;
		}

		public Writer h2(int v) {
			return b(v >> 8).b(v);
		}

		public Writer i4(int v) {
			return h2(v >> 16).h2(v);
		}

		public Writer bytes(byte[] v) {
			mOut.write(v, 0, v.length);
			return this;
		}

		/** The device code: 15 bytes, NUL-padded. */
		public Writer dev(String dev) {
			byte[] v = new byte[15];
			byte[] s = dev.getBytes(GB2312);
			System.arraycopy(s, 0, v, 0, Math.min(15, s.length));
			return bytes(v);
		}

		/** The client reads the length byte signed, so a string is cut to at most 127 bytes, on a character boundary. */
		public Writer s(String v) {
			if (v == null)
				v = "";
			byte[] s = v.getBytes(GB2312);
			while (s.length > 127) {
				v = v.substring(0, v.length() - 1);
				s = v.getBytes(GB2312);
			}
			return b(s.length).bytes(s);
		}

		public Writer c6(String code) {
			String v = "000000" + (code == null ? "" : code);
			return bytes(v.substring(v.length() - 6).getBytes(GB2312));
		}

		/** The count byte is n*6 and the client reads it signed, so at most 21 codes go out. */
		public Writer list(List<String> codes) {
			int n = Math.min(codes.size(), 21);
			b(n * 6);
			for (int i = 0; i < n; i++)
				c6(codes.get(i));
			return this;
		}

		/** T6 with a 1-based month, as the client's parseDateTime expects. */
		public Writer t6(long millis) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(millis);
			return b(bcd(c.get(Calendar.YEAR) % 100)).b(bcd(c.get(Calendar.MONTH) + 1)).b(bcd(c.get(Calendar.DAY_OF_MONTH)))
					.b(bcd(c.get(Calendar.HOUR_OF_DAY))).b(bcd(c.get(Calendar.MINUTE))).b(bcd(c.get(Calendar.SECOND)));
		}

		public Writer now() {
			return t6(System.currentTimeMillis());
		}

		/** D4 with a 1-based month. */
		public Writer d4(int year, int month, int day) {
			return b(bcd(year / 100)).b(bcd(year % 100)).b(bcd(month)).b(bcd(day));
		}

		public byte[] get() {
			return mOut.toByteArray();
		}
	}

	public static class Reader {
		private final byte[] mData;
		private int mPos;

		public Reader(byte[] data) {
			mData = data;
		}

		public int b() {
			return mPos < mData.length ? mData[mPos++] & 0xFF : 0;
		}

		public int h2() {
			return b() << 8 | b();
		}

		public int i4() {
			return h2() << 16 | h2();
		}

		public Reader skip(int n) {
			mPos += n;
			return this;
		}

		public String dev() {
			String v = new String(mData, mPos, Math.max(0, Math.min(15, mData.length - mPos)), GB2312);
			mPos += 15;
			int nul = v.indexOf('\0');
			return nul < 0 ? v : v.substring(0, nul);
		}

		/** The client writes the length byte as (byte)len, so it is read unsigned; an absent string is "". */
		public String s() {
			int n = Math.min(b(), Math.max(0, mData.length - mPos));
			String v = new String(mData, mPos, n, GB2312);
			mPos += n;
			return v;
		}

		public String c6() {
			String v = new String(mData, mPos, Math.max(0, Math.min(6, mData.length - mPos)), GB2312);
			mPos += 6;
			return v;
		}

		public List<String> list() {
			int n = b() / 6;
			List<String> v = new ArrayList<String>();
			for (int i = 0; i < n; i++)
				v.add(c6());
			return v;
		}

		/** D4 as {year, 1-based month, day}. */
		public int[] d4() {
			int[] v = { unBcd(b()) * 100, 0, 0 };
			v[0] += unBcd(b());
			v[1] = unBcd(b());
			v[2] = unBcd(b());
			return v;
		}
	}
}
