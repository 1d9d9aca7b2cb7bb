/*
 * Shared constants and static helpers for the update and download code: status codes, file names
 * and server paths, a configurable sleep interval, opening the app store entry for a package, and
 * reading version numbers from a version file or from the installed package. The version readers
 * turn a string like 3.21.7 into a float made from its first two dot-separated parts. When there
 * is no dot and the string is longer than three characters, they use its first three characters
 * instead. The two file readers catch every exception and report failure as null.
 */
package com.teltelio.android.httpresume;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class HttpUtility {
	public static final int MAX_SITE_COUNT = 2; // 最大下载站点数
	public static final int MAX_RES_COUNT = 2; // 一个资源开启线程的最大个数

	// 软件状态
	public static final int STATUS_UNDOWNLOAD = 0; // Not downloaded
	public static final int STATUS_DOWNLOAD = 1; // Soft state starts downloading
	public static final int STATUS_DOWNING = 2; // Soft state is downloading
	public static final int STATUS_PAUSE = 3; // Soft state being suspended to downloaded
	public static final int STATUS_FILE_NO_SUCCESS = 4; // Soft state download failed
	public static final int STATUS_UNKOWN_FILE_LEN = 5; // Soft download length unknown state
	public static final int STATUS_FAILED = 6; // Soft download summary status failed
	public static final int STATUS_PARSE_START = 7; // Parsing started
	public static final int STATUS_PARSE_FINISH = 8; // Parsing finished
	public static final int STATUS_PARSE_STOP = 9; // Parsing stopped
	public static final int STATUS_PARSEING = 10; // Parsing in progress
	public static final int STATUS_PARSE_FAILED = 11;

	public static final String EXT_APK = ".apk";
	public static final String EXT_ZIP = ".zip";

	public static final String APK_NAME = "TelteLioOutdoor.apk";
	public static final String SW_NAME = "sw.ver";
	public static final String SW_V1_NAME = "sw_v1.xml";
	public static final String RPI_TMP_NAME = "automap.rpi.tmp";
	public static final String RPI_NAME = "automap.rpi";
	public static final String IRF_NAME = "Resource.irf";
	public static final String JHW_NAME = "jhwrdic.dat";

	public static final int MIN_SLEEP_TIME = 20;
	/**
	 * Shared by every caller of sleep() in the process; setSleepTime replaces it without checking
	 * it against MIN_SLEEP_TIME.
	 */
	private static int mSleepTime = MIN_SLEEP_TIME;

	public static final String AUTOMAP_PATH = "http://dev.updates.example/map/speedcamera/automap_v1.xml";
	public static final String FILE_PATH1 = "http://files.updates.example/files";
	public static final String FILE_PATH2 = "http://dev.updates.example/dbank/?path=";

	public static final String SW_PATH = "http://dev.updates.example/map/321/sw.ver";
	public static final String SW_V1_PATH = "http://dev.updates.example/map/sw/outdoor/android/sw_v1.xml";
	public static final String MAP_PATH1 = "http://dev.updates.example/map/321/";
	public static final String MAP_PATH2 = "http://dev.updates.example/map/321/";
	public static final String AUTHMAP_NAME = "automap.xml";

	public static int getSleepTime() {
		return mSleepTime;
	}

	public static void setSleepTime(int value) {
		mSleepTime = value;
	}

	public static void sleep() {
		try {
			Thread.sleep(mSleepTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The argument goes straight to Thread.sleep, so it is in milliseconds.
	 */
	public static void sleep(int nSecond) {
		try {
			Thread.sleep(nSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the app store details page for packageName. NEW_TASK is needed because the context may
	 * not be an Activity. If no activity handles that, it retries with a store search, and it
	 * silently gives up if the search also fails.
	 */
	public static void updatePackage(Context context, String packageName) {
		try {
			Uri uri = Uri.parse("market://details?id=" + packageName);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		} catch (ActivityNotFoundException anfe) {
			// Fall back to a market search when the details page cannot be opened
			try {
				Uri uri = Uri.parse("market://search?q=" + packageName);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			} catch (ActivityNotFoundException anfe_inner) {
			}
		}
	}

	/**
	 * Map and software versions read from a version file
	 * 
	 */
	public static class Version {
		/**
		 * Both fields stay 0.0 when the file has no matching section.
		 */
		public float mMapVersion;
		public float mSoftVersion;
	}

	/**
	 * Read version file
	 * 
	 * @param filePathName
	 * @return the versions, or null if the file is missing or malformed
	 */
	public static Version readVerFile(String filePathName) {
		HttpLogUtils.verb("readVerFile(), " + filePathName);
		File file = new File(filePathName);
		if (!file.isFile()) {
			return null;
		}

		Version version = null;
		BufferedReader mReader = null;
		try {
			mReader = new BufferedReader(new FileReader(filePathName));
			version = new Version();
			// Scans line by line. A [map] or [sw] header consumes the following line or lines as
			// its value, and a later duplicate section overwrites the earlier value.
			do {
				String line = mReader.readLine();
				if ("[map]".equals(line)) {
					String mapV = mReader.readLine();
					if (mapV == null) {
						version = null;
						break;
					}
					// For example, 3.21.7 splits into 3, 21 and 7 and becomes 3.21f. An undotted
					// 32107 is cut to 321 and becomes 321.0f. An undotted value of three
					// characters or fewer voids the whole result.
					String[] mapArr = mapV.split("\\.");
					if (mapArr == null || mapArr.length < 2) {
						if (mapV.length() > 3) {
							version.mMapVersion = Float.valueOf(mapV.substring(
									0, 3));
							continue;
						}
						version = null;
						break;
					}
					version.mMapVersion = Float.valueOf(mapArr[0]
							+ "."
							+ mapArr[1]);
				} else if ("[sw]".equals(line)) {
					// [sw] is followed by two lines. The second is the value used, and the first
					// stands in only when the second is missing.
					String swIphone = mReader.readLine();
					String swV = null;
					try {
						swV = mReader.readLine();
					} catch (IOException e) {
					}

					// Use the first line if the second one is missing
					if (swV == null) {
						swV = swIphone;
					}

					if (swV == null) {
						version = null;
						break;
					}
					String[] swArr = swV.split("\\.");
					if (swArr == null || swArr.length < 2) {
						if (swV.length() > 3) {
							version.mSoftVersion = Float.valueOf(swV.substring(
									0, 3));
							continue;
						}
						version = null;
						break;
					}

					// Strip an "a" or "v" prefix from the major version
					String tmpMVer = swArr[0];
					// For example, v2.3 gives major part 2 and so 2.3f; only a lowercase a or v is
					// stripped.
					if (swArr[0] != null &&
							(swArr[0].startsWith("a") || swArr[0].startsWith("v"))) {
						tmpMVer = swArr[0].substring(1);
					}

					version.mSoftVersion = Float.valueOf(tmpMVer
							+ "."
							+ swArr[1]);
				}

				// End of file is checked after the section tests, because readLine then returns
				// null, which matches neither header.
				if (line == null) {
					break;
				}

			} while (true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			version = null;
		} catch (IOException e) {
			e.printStackTrace();
			version = null;
		} catch (Exception e) {
			e.printStackTrace();
			version = null;
		} finally {
			if (mReader != null) {
				try {
					mReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (version != null) {
			HttpLogUtils.verb("readVerFile(), " + version.mMapVersion + ", "
					+ version.mSoftVersion);
		}

		return version;
	}

	/**
	 * Returns the line after the first [map] header, trimmed to its first number dot-separated
	 * parts when it has at least that many. For example, 3.21.7 with number 2 gives 3.21, and with
	 * number 4 it is returned whole. A number of 0 or 1 keeps just the first part. Returns null if
	 * the file or the header is missing.
	 */
	public static String readMapVerFile(String filePathName, int number) {
		HttpLogUtils.verb("readMapVerFile(), " + filePathName);
		File file = new File(filePathName);
		if (!file.isFile()) {
			return null;
		}

		String result = null;
		BufferedReader mReader = null;
		try {
			mReader = new BufferedReader(new FileReader(filePathName));
			do {
				String line = mReader.readLine();
				if ("[map]".equals(line)) {
					result = mReader.readLine();
					if (!TextUtils.isEmpty(result)) {
						// Keep only the first "number" dot-separated parts
						String[] mapArr = result.split("\\.");
						if (mapArr != null && mapArr.length >= number) {
							String buf = mapArr[0];
							for (int i = 1; i < number; i++) {
								buf = buf + "." + mapArr[i];
							}

							result = buf;							
						}
					}
					
					// Stops at the first [map] section, whereas readVerFile keeps scanning.
					break;
				}

				if (line == null) {
					break;
				}

			} while (true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mReader != null) {
				try {
					mReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}
	
	/**
	 * Applies the same two-part rule to the installed package's versionName, without stripping a
	 * prefix. Returns 0.0 if the name is empty, if it is undotted and three characters or shorter,
	 * or if the package lookup fails.
	 */
	public static float getSoftVersion(Context context) {
		float version = 0.0f;
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			String versionName = pi.versionName;
			if (!TextUtils.isEmpty(versionName)) {
				String[] softArr = versionName.split("\\.");
				if (softArr == null || softArr.length < 2) {
					if (versionName.length() > 3) {
						version = Float.valueOf(versionName.substring(
								0, 3));
					} 
				} else {
					// Only NameNotFoundException is caught, so a non-numeric part makes
					// Float.valueOf throw out of this method.
					version = Float.valueOf(softArr[0] + "." + softArr[1]);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
		
		return version;
	}
}
