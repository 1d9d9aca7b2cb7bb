/*
 * Static helpers for a map and navigation app. It holds native map-engine bindings, device and
 * connectivity queries, and time and distance strings for display. It also computes compass
 * directions between coordinates, copies assets, does small file reads and writes, and searches
 * storage for a Gou folder that holds map data. Shared state lives in TeltelioConfig: PATH_SDCARD,
 * PATH_GOU, HAS_SDCARD_PATH and the singleton's nation-map flag. saveSdPath sets these, and
 * readTrialTime, writeTrialTime and writeToFile read those paths, so what those methods touch
 * depends on saveSdPath having run first.
 */
package com.teltelio.android.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ListView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TeltelioTools {

	/**
	 * Every method declared native here is implemented outside Java; within this class only
	 * InitMainMap is called, from initMainMap.
	 */
	public static native boolean BBiVLKxZNAx7SmcM();

	public static native boolean HMlCuLHjIPqX1XFO(String code);

	public static native void InitWriteRecPath(String code);

	public static native void InitMapPath(String sdStorage, String NaviPath);

	public static native boolean InitMainMap(boolean screenSize, boolean isMap);

	public static native boolean IsNationMapLoad();

	public static native String GetMapVersion();

	public static native String GetMapVersion6();

	public static native void FreeAllMap();

	public static native String GetMapInfo(boolean bAll, int nCode);

	public static native String GetAlarmVersion();

	public static native String H87Djf3h8rW2JXM0(String code);

	public static native WayPointParcel GetJpgGps(String code);

	public static native WayPointParcel EncryptGPSPos(double x, double y);

	public static native String GetDirAngle(long x, long y);

	public static native String GetCurPos();

	public static native void FreeWriteRecPath();

	public static native int GetMatchMode();

	public static native void OpenLogcat(boolean bOpen);

	public static native int GetTerrainCount();

	public static native String GetTerrainName(int i);

	public static native boolean SetTerrainShow(int nGS, boolean bShow);

	/**
	 * @Title: getHeightForPa
	 * @param nPa1
	 * @param nPa2
	 * @return: double
	 */

	public static double getHeightForPa(double nPa1, double nPa2) {
		// Computes 44330 * (1 - (nPa1 / nPa2)^0.19), building the BigDecimals from decimal strings
		// so HALF_UP rounding to one decimal acts on the printed value; equal pressures give 0.0,
		// and nPa1 below nPa2 gives a positive height. An nPa2 of zero makes the ratio infinite or
		// NaN, and new BigDecimal then throws NumberFormatException.
		double H = 0.0;
		BigDecimal bd1 = new BigDecimal(Double.toString(44330.0));
		BigDecimal bd2 = new BigDecimal(
				Double.toString(44330.0 * Math.pow(nPa1 / nPa2, 0.19)));
		H = bd1.subtract(bd2).setScale(1, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		return H;
	}

	/**
	 * @Title: getGPSEnabled
	 * @param context
	 * @return: boolean
	 */
	public static boolean getGPSEnabled(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Reports only whether the GPS provider is switched on in settings, not whether a fix
		// exists.
		boolean bEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return bEnabled;
	}

	/**
	 * @Title: hasNetwork
	 * @param
	 * @return: boolean
	 */

	public static boolean hasNetwork(Context context) {
		boolean bRet = false;
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != conn) {
			// One network in CONNECTED state is enough and the loop stops there; a missing
			// ConnectivityManager or network list yields false.
			NetworkInfo network[] = conn.getAllNetworkInfo();
			if (null != network) {
				for (int i = 0; i < network.length; i++) {
					if (network[i].getState() == NetworkInfo.State.CONNECTED) {
						bRet = true;
						break;
					}
				}
			}
		}
		return bRet;
	}

	public static String getFlag(Context context) {
		// Prefers the telephony device id and falls back to the settings ANDROID_ID when it is
		// null or empty.
		String uuid = getDeviceId(context);
		if (TextUtils.isEmpty(uuid)) {
			uuid = getAndroidId(context);
		}
		return uuid;
	}

	public static String getDeviceId(Context context) {
		String strDeviceId = null;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager or a null id leaves the result null.
		if (null != tm && null != tm.getDeviceId()) {
			strDeviceId = tm.getDeviceId();
		}
		return strDeviceId;
	}

	public static String getAndroidId(Context context) {
		return Settings.System.getString(context.getContentResolver(),
				Settings.System.ANDROID_ID);
	}

	/**
	 * <p>
	 * Title: setListDivider
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 
	 * @param ctx
	 * @param list
	 *            void
	 */
	public static void setListDivider(Context ctx, ListView list) {
		// Sets selector, divider drawable and a divider height of 2 pixels together, so every list
		// passed here looks the same.
		list.setSelector(R.drawable.item_background);
		list.setDivider(ctx.getResources().getDrawable(R.drawable.separator));
		list.setDividerHeight(2);
	}

	/**
	 * Pages the list by one screen for its up and down buttons: up fills the screen with the rows
	 * above the first one shown, down puts the last row shown at the top.
	 */
	public static void pageList(ListView list, boolean up) {
		if (up) {
			list.setSelectionFromTop(list.getFirstVisiblePosition(), list.getHeight());
		} else {
			list.setSelection(list.getLastVisiblePosition());
		}
	}

	/**
	 * <p>
	 * Title: getPOI
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 
	 * @param map
	 * @return POIParcel
	 */
	public static POIParcel getPOI(HashMap<String, Object> map) {
		if (null == map) {
			return null;
		}
		POIParcel poi = new POIParcel();
		// Numeric keys must hold Long and text keys String; a value boxed as another type, such as
		// Integer, throws ClassCastException, while an absent key passes null to the setter.
		poi.setId((Long) map.get("id"));
		poi.setCityId((Long) map.get("cityid"));
		poi.setChildPoiNum((Long) map.get("childnum"));
		poi.setCX((Long) map.get("cx"));
		poi.setCY((Long) map.get("cy"));
		poi.setName((String) map.get("name"));
		poi.setAddress((String) map.get("address"));
		poi.setPhone((String) map.get("phone"));
		return poi;
	}

	/**
	 * <p>
	 * Title: getCurTime
	 * </p>
	 * <p>
	 * Description: 獲取當前系统時間
	 * </p>
	 * 
	 * @return Date
	 */
	public static Date getCurTime() {
		Calendar c = Calendar.getInstance();
		return c.getTime();
	}

	/**
	 * <p>
	 * Title: getCurZoneTime
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 
	 * @return String
	 */
	public static String getCurZoneTime() {
		// Formats the current wall-clock time in 24-hour form, e.g. 14:05, in the default time
		// zone.
		SimpleDateFormat formatHM = new SimpleDateFormat("HH:mm");
		Calendar c = Calendar.getInstance();
		return formatHM.format(c.getTime());
	}

	/**
	 * <p>
	 * Title: getTime
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 
	 * @param time
	 * @return String
	 */
	public static String getTime(long time) {

		// Takes a duration in seconds: negatives and values of 100 hours or more stay -:-. From
		// one hour up it shows hours and zero-padded minutes, dropping seconds (3725 gives 1:02);
		// under an hour it shows minutes and zero-padded seconds (65 gives 1:05).
		String strTimeLeft = "-:-";
		if (time >= 0) {
			long nHour = time / 3600;
			long nMin = (time % 3600) / 60;
			long nSec = time % 60;
			if (time < 100 * 3600) {
				if (time >= 3600)
					if (nMin < 10)
						strTimeLeft = nHour + ":" + "0" + nMin;
					else
						strTimeLeft = nHour + ":" + nMin;
				else if (nSec < 10)
					strTimeLeft = nMin + ":" + "0" + nSec;
				else
					strTimeLeft = nMin + ":" + nSec;
			}
		}
		return strTimeLeft;
	}

	/**
	 * <p>
	 * Title: getArriveTime
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 
	 * @param time
	 * @return String
	 */
	public static String getArriveTime(long time) {
		String str = "";
		if (time >= 0) {
			// Adds the duration in seconds to the seconds elapsed today and wraps the hour at 24:
			// at 23:30:00 (84600 s), a time of 3600 gives 88200 s, hour 24 % 24 = 0 and minute 30,
			// so 0:30. A negative time returns an empty string.
			Date d = new Date();
			long l = time
					+ (d.getHours() * 3600 + d.getMinutes() * 60 + d
							.getSeconds());
			// The (int) cast binds to l itself, so l must fit in an int for the hour and minute to
			// hold.
			int nHour = ((int) l / 3600) % 24;
			int nMin = ((int) l % 3600) / 60;

			str += nHour;
			str += ":";

			if (nMin < 10) {
				str += "0";
			}
			str += nMin;
		}
		return str;
	}

	/**
	 * <p>
	 * Title: getDistance
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 
	 * @param lat_a
	 * @param lng_a
	 * @param lat_b
	 * @param lng_b
	 * @return double
	 */
	public static double getDistance(double lat_a, double lng_a, double lat_b,
			double lng_b) {
		float[] distance = new float[1];
		// Location.distanceBetween writes the distance in metres into distance[0], and the float
		// is widened to double on return.
		Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, distance);
		return distance[0];
	}

	/**
	 * <p>
	 * Title: getDistance
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 
	 * @param context
	 * @param nDistance
	 * @return String
	 */
	public static String getDistance(Context context, int nDistance) {
		// Below 1000 the value is shown in metres; from 1000 up it is whole kilometres by integer
		// division, so 1999 shows 1 plus the kilometre string, with no decimals.
		String strDistance = nDistance
				+ context.getString(R.string.chinese_meter);
		if (nDistance >= 1000)
			strDistance = nDistance / 1000
					+ context.getString(R.string.chinese_kilometer);
		return strDistance;
	}

	/**
	 * <p>
	 * Title: getDistanceEng
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 
	 * @param context
	 * @param nDistance
	 * @return String
	 */
	public static String getDistanceEng(Context context, int nDistance) {
		// Same rule as the overload above, using the metre and km strings instead.
		String strDistance = nDistance + context.getString(R.string.metre);
		if (nDistance >= 1000)
			strDistance = nDistance / 1000 + context.getString(R.string.km);
		return strDistance;
	}

	/**
	 * <p>
	 * Title: callPhone
	 * </p>
	 * <p>
	 * Description:
	 * </p>
	 * 
	 * @param context
	 * @param strPhone
	 *            void
	 */

	public static void callPhone(Context context, String strPhone) {
		try {
			// ACTION_CALL places the call directly rather than opening the dialer, and
			// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it; when no activity
			// handles the intent, a long toast with the sim_not_use text is shown instead.
			Uri uri = Uri.parse("tel:" + strPhone);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException activityException) {
			Toast.makeText(context, R.string.sim_not_use, Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * 將字符串轉位日期类型
	 * 
	 * @param dateStr
	 * @param formatStr
	 * @return
	 */
	public static Date stringToDate(String dateStr, String formatStr) {
		// Builds a new SimpleDateFormat per call; parse failures are printed and return null, so
		// callers must check the result.
		DateFormat sdf = new SimpleDateFormat(formatStr);
		Date date = null;
		try {
			date = sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 將日期類型轉位字符串
	 * 
	 * @param date
	 * @return
	 */
	public static String dateToStr(Date date) {
		// Formats the date as eight digits, year then month then day, in the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String str = format.format(date);
		return str;
	}

	/**
	 * 複製asset文件至指定目錄
	 * 
	 * @param assets
	 * @param srcDir
	 * @param fileName
	 * @param strTargetPath
	 */
	public static void copyAssetFile(AssetManager assets, String srcDir,
			String fileName, String strTargetPath) {
		// Reads the asset srcDir/fileName, or just fileName when srcDir is null or empty, and
		// always writes to strTargetPath/fileName.
		String strName = fileName;
		if (!TextUtils.isEmpty(srcDir)) {
			strName = srcDir + File.separator + fileName;
		}
		copyAssetFile(assets, strName, strTargetPath + File.separator + fileName);
	}

	/**
	 * 复制asset中的文件至指定目录
	 * 
	 * @param assets
	 * @param srcPathName
	 * @param dstPathName
	 */
	public static void copyAssetFile(AssetManager assets, String srcPathName,
			String dstPathName) {
		try {
			File file = new File(dstPathName);
			// An existing destination file is left untouched, so a changed asset is not copied
			// again once the file exists.
			if (file != null && file.isFile())
				return;
			
			BufferedInputStream bis = new BufferedInputStream(
					assets.open(srcPathName));
			try {
				// Copies in 40 KB chunks; the nested finally blocks close the output and then the
				// input even when a read or write fails, and any IOException, including a missing
				// asset, is only printed.
				FileOutputStream fs = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[1024 * 40];
					int byteread = 0;
					int bytesum = 0;
					while ((byteread = bis.read(buffer)) != -1) {
						bytesum += byteread;
						fs.write(buffer, 0, byteread);
					}
					fs.flush();
				} finally {
					fs.close();
				}
			} finally {
				bis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean readSIMStatus(Context ctx) {
		boolean bUsed = false;
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY gives true; every other state, listed or not, leaves the false
		// default.
		int status = tm.getSimState();
		switch (status) {
		case TelephonyManager.SIM_STATE_READY:
			bUsed = true;
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
		case TelephonyManager.SIM_STATE_UNKNOWN:
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
		case TelephonyManager.SIM_STATE_ABSENT:
			bUsed = false;
			break;
		}
		return bUsed;
	}

	public static boolean checkPhone(String strPhone) {
		// Accepts 11-digit mobile numbers starting 13, 15 or 18, or numbers starting 0: a code
		// beginning 01 or 02 followed by 8 digits, or a code beginning 03 to 09 followed by 7 or 8
		// digits. Both landline forms allow an optional hyphen after the code and an optional
		// hyphen plus 1 to 4 extension digits. 13812345678 matches; a null input throws.
		Pattern pattern = Pattern
				.compile("((^(13|15|18)[0-9]{9}$)|(^0[1,2]{1}\\d{1}-?\\d{8}$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}$)|(^0[1,2]{1}\\d{1}-?\\d{8}-(\\d{1,4})$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}-(\\d{1,4})$))");
		Matcher matcher = pattern.matcher(strPhone);
		return matcher.matches();
	}

	public static double gps2d(double lat_a, double lng_a, double lat_b,
			double lng_b) {
		double d = 0;
		// Converts all four inputs to radians in place.
		lat_a = lat_a * Math.PI / 180;
		lng_a = lng_a * Math.PI / 180;
		lat_b = lat_b * Math.PI / 180;
		lng_b = lng_b * Math.PI / 180;

		// d first holds the cosine of the central angle, then its sine, so the division gives the
		// sine of the bearing east of north. asin limits that to -90..90, and a negative north
		// component flips it to 180 - d, giving a bearing from -90 to 270 degrees.
		d = Math.sin(lat_a) * Math.sin(lat_b) + Math.cos(lat_a)
				* Math.cos(lat_b) * Math.cos(lng_b - lng_a);
		d = Math.sqrt(1 - d * d);
		// When the two points coincide, numerator and divisor are both zero and the result is NaN.
		d = Math.cos(lat_b) * Math.sin(lng_b - lng_a) / d;
		d = Math.asin(d) * 180 / Math.PI;
		if (Math.cos(lat_a) * Math.sin(lat_b) - Math.sin(lat_a)
				* Math.cos(lat_b) * Math.cos(lng_b - lng_a) < 0)
			d = 180 - d;

		return d;
	}

	/**
	 * 获取地理方位
	 */
	public static String getDirection(Context ctx, double lat_a, double lng_a,
			double lat_b, double lng_b) {
		int nAmuzith = 0;

		String value = null;

		// Truncates the bearing from point a to point b to whole degrees; a NaN bearing from
		// coinciding points casts to 0.
		int dbangle = (int) gps2d(lat_a, lng_a, lat_b, lng_b);

		String strAmuzithB = ctx.getString(R.string.navi_mapbrowse_amuzith);

		String tmpStr = ctx.getString(R.string.navi_gpsinfo_direction);
		// Moves the fourth character of the direction string ahead of the first three, so that
		// string needs at least four characters; index k of strAmuzithA names the point for sector
		// 2k.
		String strAmuzithA = tmpStr.substring(3, 4) + tmpStr.substring(0, 3);

		// gps2d can return down to -90, so this brings the angle into 0..359.
		while (dbangle < 0) {
			dbangle = dbangle + 360;
		}

		// Shifts by 23 degrees so each 45-degree sector is centred on a compass point, then picks
		// sector 0 to 7: 0 and 350 give 0, 22 gives 1, and 90 gives 2 (113 / 45).
		nAmuzith = ((dbangle + 23) % 360) / 45;

		// Even sectors take one character of strAmuzithA at index nAmuzith / 2; odd sectors take
		// two characters of strAmuzithB from index 0, 2, 4 or 6, so that string needs at least
		// eight characters.
		if ((nAmuzith % 2) == 0) {
			value = strAmuzithA.substring(nAmuzith / 2, nAmuzith / 2 + 1);
		} else {
			value = strAmuzithB.substring(nAmuzith - 1, nAmuzith - 1 + 2);
		}

		return value;
	}

	/**
	 * 获取地理方位
	 */
	public static String getDirection(Context ctx, double lat_a, double lng_a) {
		int nAmuzith = 0;

		String value = null;

		// Either coordinate exactly 0 counts as no position and returns null.
		if (lat_a == 0 || lng_a == 0)
			return value;

		// The origin is the last stored position, kept scaled by 100000 (11630000 becomes 116.3);
		// the rest matches the four-coordinate overload with that origin as point a.
		double startLong = TeltelioConfig.getInstance().getLastLong() / 100000f;
		double startLati = TeltelioConfig.getInstance().getLastLati() / 100000f;

		int dbangle = (int) gps2d(startLati, startLong, lat_a, lng_a);

		String strAmuzithB = ctx.getString(R.string.navi_mapbrowse_amuzith);

		String tmpStr = ctx.getString(R.string.navi_gpsinfo_direction);
		String strAmuzithA = tmpStr.substring(3, 4) + tmpStr.substring(0, 3);

		while (dbangle < 0) {
			dbangle = dbangle + 360;
		}

		nAmuzith = ((dbangle + 23) % 360) / 45;

		if ((nAmuzith % 2) == 0) {
			value = strAmuzithA.substring(nAmuzith / 2, nAmuzith / 2 + 1);
		} else {
			value = strAmuzithB.substring(nAmuzith - 1, nAmuzith - 1 + 2);
		}

		return value;
	}

	/**
	 * 不能含非法字符, 不能以空白开头, 且不能以. 或者空白结尾
	 * 
	 * @param strFileName
	 * @return
	 */
	public static boolean isValidFileName(String strFileName) {
		// Null or empty names are rejected before matching.
		if (TextUtils.isEmpty(strFileName)) {
			return false;
		}

		// Needs at least two characters. The first may not be whitespace, backslash, slash, colon,
		// asterisk, question mark, double quote, angle bracket or pipe. Middle characters may be a
		// plain space or any other allowed character, and the last additionally may not be a dot.
		// So ab passes, while a and a. fail.
		return strFileName
				.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
	}

	/**
	 * 写入软件使用时间，存入SD卡
	 * 
	 * @param nUseTime
	 */
	public static void writeTrialTime(long nUseTime) {
		// Creates the directory under PATH_SDCARD if needed, then writes the value as 8 big-endian
		// bytes at offset 0, overwriting only those bytes of an existing file; every failure is
		// printed and swallowed.
		String strPath = TeltelioConfig.PATH_SDCARD + "/DCIM/100ANDRO";
		File path = new File(strPath);
		if (!path.isDirectory()) {
			path.mkdirs();
		}
		RandomAccessFile file = null;
		try {
			String strName = strPath + "/.goumaptm.dat";
			file = new RandomAccessFile(strName, "rw");
			file.writeLong(nUseTime);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UTFDataFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != file)
				try {
					file.close();
				} catch (IOException excep) {
					excep.printStackTrace();
				}
		}
	}

	/**
	 * 读取软件使用时间
	 * 
	 * @param
	 * @return long 软件使用时间
	 */
	public static long readTrialTime() {
		// Returns 0 when the directory or file is absent or the read fails, including an
		// EOFException for a file shorter than 8 bytes; otherwise it returns the first 8 bytes as
		// writeTrialTime stored them.
		long nUseTime = 0;

		String strPath = TeltelioConfig.PATH_SDCARD + "/DCIM/100ANDRO";
		File path = new File(strPath);
		if (!path.isDirectory()) {
			return nUseTime;
		}

		String strName = strPath + "/.goumaptm.dat";
		File fileName = new File(strName);
		if (!fileName.isFile()) {
			return nUseTime;
		}

		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(strName, "rw");
			nUseTime = file.readLong();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UTFDataFormatException e) {
			e.printStackTrace();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != file)
				try {
					file.close();
				} catch (IOException excep) {
					excep.printStackTrace();
				}
		}

		return nUseTime;
	}

	/**
	 * 获取目录下指定扩展名的所有文件
	 * 
	 * @param path
	 * @return
	 */
	public static Map<String, String> getFiles(String path, String extension) {

		// Non-recursive: only direct children of path are checked, and an empty map comes back
		// when path cannot be listed.
		HashMap<String, String> map = new HashMap<String, String>();

		File file = new File(path);
		File[] array = file.listFiles();
		if (array == null) {
			return map;
		}
		int nLength = extension.length();

		for (int i = 0; i < array.length; i++) {
			File f = array[i];
			if (f.isFile()) {
				// Compares the path's last extension.length() characters exactly and
				// case-sensitively, so pass the suffix as it appears, e.g. .txt; keys are bare
				// file names and values are full paths.
				if (f.getPath().substring(f.getPath().length() - nLength)
						.equals(extension))
					map.put(f.getName(), f.getPath());
			}
		}

		return map;
	}

	/**
	 * 初始化主图显示
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean initMainMap(Context ctx) {
		boolean bRet = false;

		DisplayMetrics dm = new DisplayMetrics();
		dm = ctx.getResources().getDisplayMetrics();
		boolean mbHD = false;
		if (dm.widthPixels > 480 && dm.heightPixels > 480) {
			mbHD = false;
		}
		// Passes a screen flag and the config's nation-map choice to the native InitMainMap and
		// returns what it reports.
		bRet = InitMainMap(mbHD, TeltelioConfig.getInstance().isNationMap());

		return bRet;
	}

	/**
	 * 查找sd卡中Gou文件夹,并赋值给UnistrongConfig.PATH_SDCARD
	 * 
	 * @param bDelCodeFile
	 * @return
	 */
	public static boolean saveSdPath(boolean bDelCodeFile) {
		boolean bExitGouDir = false;
		// After a call that ended with HAS_SDCARD_PATH true, later calls return true at once
		// without searching again.
		if (TeltelioConfig.HAS_SDCARD_PATH) {
			bExitGouDir = true;
			return bExitGouDir;
		}

		// Defaults to the nation map and raises the flag up front; the custom-path branch returns
		// with the flag still true, while the search sets it again at the end.
		TeltelioConfig.getInstance().setNationMap(true);
		TeltelioConfig.HAS_SDCARD_PATH = true;

		String sdCustomPath = TeltelioConfig.getInstance().getCustomSdPath();
		// A custom path is used without checking that it exists: it becomes PATH_SDCARD and
		// PATH_GOU, and only a basemap folder inside it switches the nation map off.
		if (!TextUtils.isEmpty(sdCustomPath)) {
			TeltelioConfig.PATH_SDCARD = sdCustomPath;
			TeltelioConfig.PATH_GOU = sdCustomPath.concat("/Gou");
			bExitGouDir = true;
			File fbase = new File(TeltelioConfig.PATH_GOU + "/basemap");
			boolean bBaseMap;
			if (fbase != null && fbase.isDirectory()) {
				bBaseMap = true;
			} else {
				bBaseMap = false;
			}
			if (bBaseMap)
				TeltelioConfig.getInstance().setNationMap(false);
			return bExitGouDir;
		} else {
			// Prefixes a separator to a relative PATH_SDCARD, and rebuilds PATH_GOU only in that
			// case.
			if (!TeltelioConfig.PATH_SDCARD.startsWith(File.separator)) {
				TeltelioConfig.PATH_SDCARD = File.separator
						+ TeltelioConfig.PATH_SDCARD;
				TeltelioConfig.PATH_GOU = TeltelioConfig.PATH_SDCARD
						.concat("/Gou");
			}
		}
		
		//标记是否有国家地图文件
		boolean bNationMap = false;
		//标记是否有基础地图文件
		boolean bBaseMap = false;
		//存放重复的Gou路径
		List<String> otherGou = new ArrayList<String>();
		String sdPath = null;

		// Searches the configured PATH_GOU, then each folder directly under /mnt, then the fixed
		// list below. A Gou folder counts only when it contains a map or basemap subfolder, and
		// the first one found stops the search.
		File gouFile = new File(TeltelioConfig.PATH_GOU);
		if (gouFile == null || !gouFile.isDirectory()) {
			// none
		} else {
			File fmap = new File(TeltelioConfig.PATH_GOU + "/map");
			File fbase = new File(TeltelioConfig.PATH_GOU + "/basemap");
			if (fmap != null && fmap.isDirectory()) {
				bNationMap = true;
			} else {
				bNationMap = false;
			}

			if (fbase != null && fbase.isDirectory()) {
				bBaseMap = true;
			} else {
				bBaseMap = false;
			}

			if (bNationMap || bBaseMap) {
				sdPath = TeltelioConfig.PATH_SDCARD;
			} else {
				// With bDelCodeFile, a Gou folder that has neither subfolder adds the current
				// PATH_GOU to otherGou for the deletion step below.
				if (bDelCodeFile)
					otherGou.add(TeltelioConfig.PATH_GOU);
			}
		}

		if (!TextUtils.isEmpty(sdPath)) {
			// nothing
		} else {
			File mntPath = new File("/mnt");
			if (mntPath == null || !mntPath.isDirectory()) {
				// none
			} else {
				File[] listF = mntPath.listFiles();
				if (listF != null) {
					for (File foundPath : listF) {
						if (foundPath == null || !foundPath.isDirectory()) {
							// none
						} else {
							File fGouFile = new File(
									foundPath.getAbsolutePath() + "/Gou");

							if (fGouFile == null || !fGouFile.isDirectory()) {
								// none
							} else {
								File fmap = new File(fGouFile.getAbsoluteFile()
										+ "/map");
								File fbase = new File(
										fGouFile.getAbsoluteFile() + "/basemap");

								if (fmap != null && fmap.isDirectory()) {
									bNationMap = true;
								} else {
									bNationMap = false;
								}

								if (fbase != null && fbase.isDirectory()) {
									bBaseMap = true;
								} else {
									bBaseMap = false;
								}

								if (bNationMap || bBaseMap) {
									// Stores the /mnt child as the storage root, not its Gou
									// subfolder.
									sdPath = foundPath.getAbsolutePath();
									break;
								} else {
									if (bDelCodeFile)
										otherGou.add(TeltelioConfig.PATH_GOU);
								}
							}
						}
					}
				}
			}
		}
		
		if (!TextUtils.isEmpty(sdPath)) {
			// none
		} else {
			// Fixed candidate roots, tried in this order when nothing was found above.
			List<String> filePath = new ArrayList<String>();
			
			filePath.add("/sdcard");
			filePath.add("/sdcard/sd");
			filePath.add("/sdcard/extsd");
			filePath.add("/sdcard/tflash");
			filePath.add("/sdcard/external_sd");//Samsung SCH-I909,N7100,N7105,HTC T328(one x)
			filePath.add("/sdcard/removadle_sdcard");//HTC X315E
			filePath.add("/sdcard/_ExternalSD");
			filePath.add("/mnt/sdcard/external_sd");//samsung
			filePath.add("/mnt/sdcard/removable_sdcard");//vivo
			filePath.add("/mnt/sdcard/tflash");  //samsung SCH-I939D 
			filePath.add("/mnt/sdcard(sdcard)");
			filePath.add("/mnt/sdcard-ext");
			filePath.add("/mnt/sdcard2");
			filePath.add("/extsdcard");
			filePath.add("/sdcard0");
			filePath.add("/sdcard2");
			filePath.add("/extsd");
			filePath.add("/sdcard(emmc)");//baidu
			filePath.add("/storage/extsdcard");
			filePath.add("/storage-extsdcard");
			filePath.add("/storage/extSdCard"); //samsung GT-i9502
			filePath.add("/storage/sdcard0"); //samsung GT-i9300,N7000,N7002,P3100
			
			for( String path : filePath) {
				File fGouFile = new File(
						path + "/Gou");

				if (fGouFile == null || !fGouFile.isDirectory()) {
					// none
				} else {
					File fmap = new File(fGouFile.getAbsoluteFile()
							+ "/map");
					File fbase = new File(
							fGouFile.getAbsoluteFile() + "/basemap");

					if (fmap != null && fmap.isDirectory()) {
						bNationMap = true;
					} else {
						bNationMap = false;
					}

					if (fbase != null && fbase.isDirectory()) {
						bBaseMap = true;
					} else {
						bBaseMap = false;
					}

					if (bNationMap || bBaseMap) {
						sdPath = path;
						break;
					} else {
						if (bDelCodeFile)
							otherGou.add(TeltelioConfig.PATH_GOU);
					}
				}
			}
		}

		// bNationMap and bBaseMap describe the last Gou folder examined, so when that folder has
		// only basemap, the nation map is switched off.
		if (!bNationMap && bBaseMap) {
			TeltelioConfig.getInstance().setNationMap(false);
		}

		// Paths change only when a different root was found. Only then are the queued Gou folders
		// cleared, and only those holding one of the three marker files.
		if (!TextUtils.isEmpty(sdPath) && !sdPath.equals(TeltelioConfig.PATH_SDCARD)) {
			TeltelioConfig.PATH_SDCARD = sdPath;
			TeltelioConfig.PATH_GOU = TeltelioConfig.PATH_SDCARD
					.concat("/Gou");
			if (bDelCodeFile) {
				for (String gouPath : otherGou) {
					File oldCodeFile = new File(gouPath + "/activecode.txt");
					File newCodeFile = new File(gouPath + "/ActivCode.txt");
					File dbFile = new File(gouPath + "/teltelio.db");
					
					if(oldCodeFile.isFile() || newCodeFile.isFile() || dbFile.isFile()) {
						File gouPathFile = new File(gouPath);
						if(gouPathFile != null && gouPathFile.isDirectory()) {
							File[] listFile = gouPathFile.listFiles();
							if(listFile != null) {
								// Deletes plain files first because File.delete removes only an
								// empty directory; a folder that still has subfolders remains.
								for(File file : listFile) {
									if(file != null && file.isFile()) {
										file.delete();
									}
								}
							}
							
							gouPathFile.delete();
						}
					}
				}
			}
		}

		// Both the flag and the return value record whether a Gou folder with map data was found.
		TeltelioConfig.HAS_SDCARD_PATH = !TextUtils.isEmpty(sdPath);
		return !TextUtils.isEmpty(sdPath);
	}

	/**
	 * 写入文件
	 * 
	 * @param code
	 *            需要写入的内容
	 */
	public static void writeToFile(String name, String code) {
		// Creates PATH_GOU if needed, but the write goes to name as given, whether or not it lies
		// inside that folder.
		File file = new File(TeltelioConfig.PATH_GOU);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		BufferedWriter writer = null;
		try {
			// FileWriter without append replaces earlier content; errors are printed, and the
			// writer is closed in finally.
			writer = new BufferedWriter(new FileWriter(name));
			writer.write(code);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException excep) {
					excep.printStackTrace();
				}
		}
	}

	/**
	 * 读取文件首行内容
	 * 
	 * @param name
	 *            文件路径
	 */
	public static String readFromFile(String name) {
		String strName = null;
		BufferedReader reader = null;

		File fileName = new File(name);
		// Returns null when name is not an existing file, when the file is empty, or when reading
		// fails; otherwise only the first line, without its terminator.
		if (!fileName.isFile()) {
			return strName;
		}

		try {
			reader = new BufferedReader(new FileReader(name));
			strName = reader.readLine();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException excep) {
					excep.printStackTrace();
				}
		}
		return strName;
	}

}
