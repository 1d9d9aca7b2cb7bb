package com.teltelio.android.weibo;

import com.teltelio.android.map.R;

/**
 * Keys of the weibo services photos are shared to, for the screens that implement it
 * (SetttingWeiboActivity, PictureInfoActivity). Those screens name no key through it: the stored
 * rows are keyed by the app-key values WeiboShareActivity and SetttingWeiboActivity spell out.
 * They take each service's icon from WB_ICONS, in the order of R.array.weibo_share.
 */
public interface WBShareKey {
    int[] WB_ICONS = { R.drawable.ic_wb_share_01, R.drawable.ic_wb_share_02 };
}
