/*
 * Static helpers for the club screens: a positioned file write, GB2312 string encoding, id parsing
 * from a content Uri, copying between user and user-status parcels, three in-place list sorts, a
 * distance from the last stored position, and notification titles. The two getTitle overloads map
 * a message type number to a string resource and fill it with the user name, and the second
 * overload can also use the group name. The methods share no state; only calcDistance reads
 * outside data, from the TeltelioConfig singleton.
 */
package com.teltelio.myclub.tools;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.myclub.parcel.GroupBaseInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyClubUtils implements CommandUtils {

    public interface Defs {
        /**
         * 默认的组对应值
         */
        int DEF_GROUP_VALUE = -1;
    }

    /**
     * 写文件
     *
     * @param pathName   pathName
     * @param lStartPos  lStartPos
     * @param buffer     buffer
     * @return boolean 写入成功返回true
     */
    public static boolean writeFile(String pathName, long lStartPos, byte buffer[]) {
        // Creates the file if it is absent and overwrites bytes from lStartPos on. An IOException
        // while opening, seeking or writing makes it return false.
        RandomAccessFile raf = null;
        try {
            // The file is opened read-write, so bytes before lStartPos and after the written range
            // are kept, and seeking past the end makes the file grow.
            raf = new RandomAccessFile(pathName, "rw");
            raf.seek(lStartPos);
            raf.write(buffer);
            return true;
        } catch (IOException e) {
        } finally {
            // Close runs on both the success and failure paths; a failure while closing is only
            // printed and does not change the result.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 功能说明:获取字符串的GB2312字节
     *
     * @param str 字符串
     * @return byte[] 字节数组
     */
    public static byte[] getGb2312Bytes(String str) {
        byte[] bytes;
        try {
            bytes = str.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            // If the charset is unsupported, the platform default charset is used instead, so the
            // byte layout then depends on the device.
            e.printStackTrace();
            // 如果没有默认就用这个
            bytes = str.getBytes();
        }
        return bytes;
    }

    /**
     * 功能说明:Uri 解析ID
     *
     * @param uri uri
     * @return long
     */
    public static long parseId(Uri uri) {

        // -1 is returned for a null Uri, for a last path segment that is not a number, and for a
        // Uri kind that has no path segments, so callers test for -1 instead of catching.
        if (uri == null) {// 获取出错
            return -1;
        }

        long ret;

        try {
            ret = ContentUris.parseId(uri);
        } catch (NumberFormatException e) {
            ret = -1;// 解析出错
        } catch (UnsupportedOperationException e) {
            ret = -1;// 解析出错
        }

        return ret;

    }

    /**
     * 功能说明:更新当前联系人的实时状态
     */

    public static UserParcel userStatusToPerson(UserStatusInfoParcel mUserStatusInfoParcel, UserParcel mUserParcel) {

        // If either argument is null, the user parcel is returned unchanged, and it may itself be
        // null.
        if (mUserStatusInfoParcel == null || mUserParcel == null) {
            return mUserParcel;
        }

        mUserParcel.setNick_name(mUserStatusInfoParcel.getNickname());
        mUserParcel.setLongitude(mUserStatusInfoParcel.getLongitude());
        mUserParcel.setLatitude(mUserStatusInfoParcel.getLatitude());
        // The status keeps online as a boolean and the user parcel keeps it as an int, so true
        // becomes 1 and false becomes 0.
        mUserParcel.setOnline(mUserStatusInfoParcel.getOnline() ? 1 : 0);
        mUserParcel.setDistance(mUserStatusInfoParcel.getDistance());

        return mUserParcel;
    }

    /**
     * A new status parcel is always returned; for a null user it stays as the no-argument
     * constructor made it.
     */
    public static UserStatusInfoParcel personToUserStatus(UserParcel mUserParcel) {
        UserStatusInfoParcel mUserStatusInfoParcel = new UserStatusInfoParcel();

        if (mUserParcel != null) {

            mUserStatusInfoParcel.setUserId(String.valueOf(mUserParcel.getUser_id()));
            mUserStatusInfoParcel.setNickname(mUserParcel.getNick_name());
            mUserStatusInfoParcel.setLongitude(mUserParcel.getLongitude());
            mUserStatusInfoParcel.setLatitude(mUserParcel.getLatitude());
            // Only the value 1 counts as online; any other number becomes false.
            mUserStatusInfoParcel.setOnline(mUserParcel.getOnline() == 1);
            // The cast to int drops any fractional part of the distance.
            mUserStatusInfoParcel.setDistance((int) mUserParcel.getDistance());

        }
        return mUserStatusInfoParcel;
    }

    /**
     * 排序
     *
     * @param list 需要排序的列表
     */
    public static void sortCollection(List<UserStatusInfoParcel> list) {
        // Sorts in place with online users first and then by nickname, ignoring case, so [Bob
        // offline, amy online, Cal online] orders as amy, Cal, Bob. A null nickname counts as
        // empty and sorts before named users with the same online state.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                int ret = 1;
                UserStatusInfoParcel user1 = (UserStatusInfoParcel)object1;
                UserStatusInfoParcel user2 = (UserStatusInfoParcel)object2;

                boolean s1 = user1.getOnline();
                boolean s2 = user2.getOnline();
                if (s1 != s2) {
                    if (s1) {
                        ret = -1;
                    } else {
                        ret = 1;
                    }
                } else if (s1 == s2) {
                    String n1 = user1.getNickname();
                    String n2 = user2.getNickname();
                    if (n1 == null) {
                        n1 = "";
                    }
                    if (n2 == null) {
                        n2 = "";
                    }

                    ret = n1.compareToIgnoreCase(n2);
                }
                return ret;
            }
        });
    }

    /**
     * Sorts in place by numeric user id, ascending, so "9" comes before "10" where a string sort
     * would reverse them. An id that Long.valueOf cannot parse throws NumberFormatException out of
     * the sort.
     */
    public static void sortCollectByUserId(List<UserStatusInfoParcel> list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                UserStatusInfoParcel user1 = (UserStatusInfoParcel)object1;
                UserStatusInfoParcel user2 = (UserStatusInfoParcel)object2;

                long userId1 = Long.valueOf(user1.getUserId());
                long userId2 = Long.valueOf(user2.getUserId());
                // Ids are compared as longs in ascending order.
                return userId1 < userId2 ? -1 : (userId1 == userId2 ? 0 : 1);
            }
        });
    }


    /**
     * Same ascending numeric order as the user-id sort, applied to group ids converted with
     * Long.valueOf.
     */
    public static void sortCollectByGroupId(List<GroupBaseInfoParcel> list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                GroupBaseInfoParcel group1 = (GroupBaseInfoParcel)object1;
                GroupBaseInfoParcel group2 = (GroupBaseInfoParcel)object2;

                long groupId1 = Long.valueOf(group1.getGroupId());
                long groupId2 = Long.valueOf(group2.getGroupId());
                return groupId1 < groupId2 ? -1 : (groupId1 == groupId2 ? 0 : 1);
            }
        });
    }



    /**
     * gpsX is taken as the latitude and gpsY as the longitude. If either is exactly 0, the point
     * is treated as unknown and 0.0 is returned without reading the config.
     */
    public static double calcDistance(double gpsX, double gpsY) {

        double distance = 0.0;
        if (gpsY != 0.0 && gpsX != 0.0) {

            // The stored last position is scaled by 100000, so a stored 3123456 becomes 31.23456.
            double lastLong = TeltelioConfig.getInstance().getLastLong() / 100000f;
            double lastLati = TeltelioConfig.getInstance().getLastLati() / 100000f;

            double longitude = gpsY;
            double latitude = gpsX;
            // The distance is cut to a whole number before it widens back to double, so 1234.7
            // gives 1234.0.
            distance = (int)TeltelioTools.getDistance(lastLati, lastLong, latitude, longitude);

        }

        return distance;
    }

    /**
     * Maps a message type to a localized title. Type 3 returns the system-message text as it is,
     * and the friend and group types fill their format string with userName. A type with no case,
     * including 17, leaves the format empty and returns an empty string. ctx must be non-null for
     * every type that has a case.
     */
    public static String getTitle(Context ctx, String userName, int msg_type) {
        String msgTitle = "";
        String title = "";
        switch (msg_type) {
            case 3:
                return ctx.getString(R.string.myclub_system_msg);
            case 4:
                msgTitle = ctx.getString(R.string.myclub_added_you_friend);
                break;
            case 5:
                msgTitle = ctx.getString(R.string.myclub_request_add_you_friend);
                break;
            case 6:
                msgTitle = ctx.getString(R.string.myclub_approve_you_add_friend);
                break;
            case 7:
                msgTitle = ctx.getString(R.string.myclub_refuse_you_add_friend);
                break;
            case 8:
                msgTitle = ctx.getString(R.string.myclub_you_approve_friend);
                break;
            case 9:
                msgTitle = ctx.getString(R.string.myclub_you_refuse_friend);
                break;
            case 10:
                msgTitle = ctx.getString(R.string.myclub_added_you_group);
                break;
            case 11:
                msgTitle = ctx.getString(R.string.myclub_request_you_group);
                break;
            case 12:
                msgTitle = ctx.getString(R.string.myclub_become_you_group);
                break;
            case 13:
                msgTitle = ctx.getString(R.string.myclub_approve_you_request_group);
                break;
            case 14:
                msgTitle = ctx.getString(R.string.myclub_refuse_you_request_group);
                break;
            case 15:
                msgTitle = ctx.getString(R.string.myclub_you_approve_group);
                break;
            case 16:
                msgTitle = ctx.getString(R.string.myclub_you_refuse_group);
                break;
            case 18:
                msgTitle = ctx.getString(R.string.myclub_disband_group);
                break;
            case 19:
                msgTitle = ctx.getString(R.string.myclub_kicked_group_my);
                break;
            case 20:
                msgTitle = ctx.getString(R.string.myclub_kicked_group);
                break;

            default:
                break;
        }

        // String.format ignores arguments the format string does not use, so a resource with no
        // placeholder comes back as written.
        title = String.format(msgTitle, userName);

        return title;

    }

    /**
     * Same mapping with a group name added. This overload also handles 17, while 19 has no case
     * here and gives an empty title.
     */
    public static String getTitle(Context ctx, String userName, String groupName, int msg_type) {
        String msgTitle = "";
        String title = "";

        switch (msg_type) {
            case 3:
                return ctx.getString(R.string.myclub_system_msg);
            case 4:
                msgTitle = ctx.getString(R.string.myclub_added_you_friend);
                break;
            case 5:
                msgTitle = ctx.getString(R.string.myclub_request_add_you_friend);
                break;
            case 6:
                msgTitle = ctx.getString(R.string.myclub_approve_you_add_friend);
                break;
            case 7:
                msgTitle = ctx.getString(R.string.myclub_refuse_you_add_friend);
                break;
            case 8:
                msgTitle = ctx.getString(R.string.myclub_you_approve_friend);
                break;
            case 9:
                msgTitle = ctx.getString(R.string.myclub_you_refuse_friend);
                break;
            case 10:
                msgTitle = ctx.getString(R.string.myclub_added_you_group);
                break;
            case 11:
                msgTitle = ctx.getString(R.string.myclub_request_you_group);
                break;
            case 12:
                msgTitle = ctx.getString(R.string.myclub_become_you_group);
                break;
            case 13:
                msgTitle = ctx.getString(R.string.myclub_approve_you_request_group);
                break;
            case 14:
                msgTitle = ctx.getString(R.string.myclub_refuse_you_request_group);
                break;
            case 15:
                msgTitle = ctx.getString(R.string.myclub_you_approve_group);
                break;
            case 16:
                msgTitle = ctx.getString(R.string.myclub_you_refuse_group);
                break;

            case 17:
                msgTitle = ctx.getString(R.string.myclub_quit_group);
                break;
            // Type 18 fills its format with the group name alone, so it returns before the shared
            // two-argument format below.
            case 18:
                // 解散群组的标题只带群组名
                msgTitle = ctx.getString(R.string.myclub_disband_group);
                title = String.format(msgTitle, groupName);
                return title;

            case 20:
                msgTitle = ctx.getString(R.string.myclub_kicked_group);
                break;

            default:
                break;
        }

        // Both names go in as positional arguments, user first and group second; a format with one
        // plain placeholder takes the user name and ignores the group.
        title = String.format(msgTitle, userName, groupName);

        return title;

    }

}
