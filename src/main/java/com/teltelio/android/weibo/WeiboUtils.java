package com.teltelio.android.weibo;

/**
 * Weibo constants for the screens that implement it (SetttingWeiboActivity). That screen uses none
 * of them by name.
 */
public interface WeiboUtils {
}
