/*
 * Remembers the last posted text, picture path and picture size in a preferences store named
 * "Weibo", so that a repeat post can be detected. initPrefer must run before Instance returns
 * anything but null. It creates the singleton and loads the three saved values into fields.
 * setTent writes new values to both the store and the fields, and isTentRepeate compares a
 * candidate only against the fields.
 */
package com.teltelio.settings.configs;

import android.content.Context;

import java.io.File;

/*
 * 微博选项文件类
 */
public class WeiboConfig extends DefaultConfig {

	private static final String	PREFS_NAME			= "Weibo";
	private static final String	KEY_TENT_CONTENT	= "tent_content";
	private static final String	KEY_TENT_PICTURE	= "tent_picture";
	private static final String	KEY_TENT_PICSIZE	= "tent_picsize";

	private static WeiboConfig	mConfig				= null;

	private String	mTentContent					= "";
	private String	mTentPicture					= "";
	private long	mTentPicSize					= 0;

	/**
	 * 选项初始化
	 */
	public static void initPrefer(Context appContext) {
		if (mConfig == null) {
			// Repeated calls reuse the same object, but each call re-reads the three saved values.
			mConfig = new WeiboConfig();
		}
		mConfig.initPrefer(appContext, PREFS_NAME);
		// 读取保存的发布内容
		mConfig.mTentContent = mConfig.getSharedPrefString(KEY_TENT_CONTENT, "");
		mConfig.mTentPicture = mConfig.getSharedPrefString(KEY_TENT_PICTURE, "");
		mConfig.mTentPicSize = mConfig.getSharedPrefLong(KEY_TENT_PICSIZE, 0);
	}

	// 获取单键选项配置接口对象
	public static WeiboConfig Instance() {
		return mConfig;
	}

	/*
	 * 设置发布微博内容
	 */
	public void setTent(String nTentContent, String nTentPicture) {
		// Null becomes "" so that stored and compared values use the same form.
		if (nTentContent == null) {
			nTentContent = "";
		}
		if (nTentPicture == null) {
			nTentPicture = "";
		}
		long nTentSize = 0;
		// The size is taken only when the path names an existing regular file; a path of "", a
		// directory or a missing file gives 0.
		File nFilePicture = new File(nTentPicture);
		if (nFilePicture.isFile()) {
			nTentSize = nFilePicture.length();
		}
		// Writes go through the singleton mConfig, not through the receiver.
		mConfig.setSharedPref(KEY_TENT_CONTENT, nTentContent);
		mConfig.setSharedPref(KEY_TENT_PICTURE, nTentPicture);
		mConfig.setSharedPref(KEY_TENT_PICSIZE, nTentSize);

		mConfig.mTentContent = nTentContent;
		mConfig.mTentPicture = nTentPicture;
		mConfig.mTentPicSize = nTentSize;
	}

	/*
	 * 判断发布微博内容是否重复
	 */
	public boolean isTentRepeate(String nTentContent, String nTentPicture) {
		if (nTentContent == null) {
			nTentContent = "";
		}
		if (nTentPicture == null) {
			nTentPicture = "";
		}
		long nTentSize = 0;
		File nFilePicture = new File(nTentPicture);
		if (nFilePicture.isFile()) {
			nTentSize = nFilePicture.length();
		}
		return isTentRepeate(nTentContent, nTentPicture, nTentSize);
	}

	/*
	 * 判断发布微博内容是否重复
	 */
	public boolean isTentRepeate(String nTentContent, String nTentPicture, long nTentSize) {
		if (nTentPicture == null) {
			nTentPicture = "";
		}
		if (nTentContent == null) {
			nTentContent = "";
		}
		// A repeat needs all three values to match; with the same text and path but a file that
		// grew from 1200 to 1500 bytes, the result is false.
		return nTentContent.equals(mTentContent) && nTentPicture.equals(mTentPicture) && nTentSize == mTentPicSize;
	}
}
