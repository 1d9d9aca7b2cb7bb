/*
 * Static native hooks that start and stop map drawing; loading this class loads three native
 * libraries.
 */
package com.teltelio.android.jni;

/**
 * 主界面Jni
 */
public class JniMainGroup {
	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	// 停止绘制
	public static native void MapDataEndRefreshData();

	// 开始绘制
	public static native void MapDataStartRefreshData();
}
