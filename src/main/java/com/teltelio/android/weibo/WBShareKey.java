package com.teltelio.android.weibo;

/**
 * Keys of the weibo services photos are shared to, for the screens that implement it
 * (SetttingWeiboActivity, PictureInfoActivity). Those screens name no key through it: the stored
 * rows are keyed by the app-key values WeiboShareActivity and SetttingWeiboActivity spell out.
 */
public interface WBShareKey {
}
