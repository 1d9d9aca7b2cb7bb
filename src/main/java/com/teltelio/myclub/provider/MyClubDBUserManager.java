/*
 * Reads and writes rows of the club user table through the ContentResolver at
 * MyClubStore.UserColumns.CONTENT_URI, converting between cursors, UserParcel,
 * UserStatusInfoParcel and ContentValues. Reads go through query, which turns the first matching
 * row into a UserParcel with getUserParcel. The update overloads first look the user up and then
 * write only the columns whose values differ, or insert a new row when none exists. Coordinates
 * are kept as integers scaled by 100000, and calcDistance uses the position last stored in
 * TeltelioConfig to fill the distance column. Interest lists are stored as one comma-separated
 * string, written by arrayToString and read back by stringToArray.
 */
package com.teltelio.myclub.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.settings.configs.TeltelioConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so the class is never instantiated for its work; implementing
 * MyClubDBUtils.Defs brings the column index constants into scope.
 */
public class MyClubDBUserManager implements CommandUtils,MyClubDBUtils.Defs,TeltelioDefs {
	
	
    /**
     * 计算距离
     */
    public static double calcDistance(double longitude, double latitude) {
        // Stays 0 when either coordinate is 0, so a missing position always gives distance 0.
        double distance = 0;
        if (longitude != 0 && latitude != 0) {
            // The stored position is an integer scaled by 100000, so dividing turns it into
            // degrees, e.g. 12345678 becomes 123.45678.
            double startLong = TeltelioConfig.getInstance().getLastLong() / 100000f;
			double startLati = TeltelioConfig.getInstance().getLastLati() / 100000f;
			
			// In this overload the query coordinates are already in degrees and are used as given,
			// unlike the long overload, which scales them down.
			double endLong =longitude;
			double endLati =latitude;
			
			// The stored start position is converted unless it is exactly this fixed point
			if(!( (TeltelioConfig.getInstance().getLastLong() == 11649932) &&
					(TeltelioConfig.getInstance().getLastLati() == 3997504)) ){
				// The converted position is read back with mCY in the latitude slot and mCX in the
				// longitude slot, which matches the (lat, long, lat, long) argument order used in
				// the else branch.
				WayPointParcel obj = TeltelioTools.EncryptGPSPos(startLong, startLati);
				// Casting to int drops the fractional part before the value is widened back to
				// double, so the result is always a whole number.
				distance = (int)TeltelioTools.getDistance(obj.mCY, obj.mCX, latitude, longitude);
			}else{
	            distance = (int)TeltelioTools.getDistance(startLati,startLong,  endLati,endLong);
			}   
            
        }
        return distance;
    }

    /**
     * 计算距离
     */
    public static double calcDistance(long longitude, long latitude) {
        
    	// Same flow as the double overload, except that both ends arrive as values scaled by
    	// 100000.
    	double distance = 0;
        if (longitude != 0 && latitude != 0) {
        	//当前坐标
            double startLong = TeltelioConfig.getInstance().getLastLong() / 100000f;
			double startLati = TeltelioConfig.getInstance().getLastLati() / 100000f;
			
			//提供给查询的坐标
			double endLong =longitude/100000f;
			// Both ends must be in degrees before getDistance is called; a scaled value passed
			// unconverted would give a meaningless distance.
			double endLati =latitude/100000f;
			
			// The stored start position is converted unless it is exactly this fixed point
			if(!( (TeltelioConfig.getInstance().getLastLong() == 11649932) &&
					(TeltelioConfig.getInstance().getLastLati() == 3997504)) ){
				WayPointParcel obj = TeltelioTools.EncryptGPSPos(startLong, startLati);
				distance = (int)TeltelioTools.getDistance(obj.mCY, obj.mCX, endLati,endLong);
			}else{
	            distance = (int)TeltelioTools.getDistance(startLati,startLong,  endLati,endLong);
			}   
                      
        }
        return distance;
    }
    
    /**
     * Order-sensitive element-wise comparison: [1,2] against [2,1] is false, [1,2] against [1,2]
     * is true, and two empty lists are equal. Null elements match only null.
     */
    private static boolean isEquals(ArrayList<Integer> interest, ArrayList<Integer> ints) {
        if (interest.size() == ints.size()) {
            if (interest.size() == 0) {
                return true;
            } else {
                for (int i = 0; i < interest.size(); i++) {
                    Integer first = interest.get(i);
                    Integer second = ints.get(i);
                    // Null-aware comparison, so a null entry does not throw.
                    if (first == null ? second != null : !first.equals(second)) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Joins with commas and no trailing separator: [3,7,9] gives "3,7,9", and an empty list gives
     * "".
     */
    private static String arrayToString(ArrayList<Integer> interest) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < interest.size(); i++) {
            buffer.append(interest.get(i));
            if (i < interest.size() - 1) {
                buffer.append(",");
            }
        }
        return buffer.toString();
    }

    /**
     * Inverse of arrayToString: "3,7,9" gives [3,7,9], while null or "" gives an empty list rather
     * than null.
     */
    private static ArrayList<Integer> stringToArray(String string) {
        ArrayList<Integer> interest = new ArrayList<Integer>();
        if (!TextUtils.isEmpty(string)) {
            String[] values = string.split(",");
            for (int i = 0; i < values.length; i++) {
                // Integer.parseInt throws NumberFormatException on any token that is not a plain
                // integer, including one with surrounding spaces such as " 7".
                interest.add(Integer.parseInt(values[i]));
            }
            return interest;
        }
        return interest;
    }

    /**
     * Returns every row and column, unsorted; the caller owns the cursor and must close it.
     */
    public static Cursor query(Context context) {
        return context.getContentResolver().query(MyClubStore.UserColumns.CONTENT_URI, null, null, null, null);
    }

    public static UserParcel query(Context context, long user_id) {
        UserParcel mUserParcel = null;
        // Builds a selection such as "user_id = 42" from the numeric id, with no selection
        // arguments.
        StringBuffer sf = new StringBuffer();
        sf.append("user_id");
        sf.append(" = ");
        sf.append(user_id);
        Cursor cursor = context.getContentResolver().query(MyClubStore.UserColumns.CONTENT_URI, null, sf.toString(), null, null);

        // Only the first matching row is read; the result is null when the cursor is null or
        // empty.
        if (cursor != null && cursor.moveToFirst()) {
            mUserParcel = getUserParcel(cursor);
        }
        // The cursor is closed here, so the returned parcel does not depend on it.
        if (cursor != null) {
            cursor.close();
        }
        return mUserParcel;
    }

    public static Uri insert(Context mContext, UserParcel mUserParcel) {
        Uri uri = null;
        // Blank string fields are left out of the values by getContentValues, so those columns get
        // whatever default the provider gives them.
        ContentValues values = getContentValues(mUserParcel);
        uri = mContext.getContentResolver().insert(MyClubStore.UserColumns.CONTENT_URI, values);
        return uri;
    }

    public static Uri insert(Context mContext, UserStatusInfoParcel obj) {
        ContentValues values = new ContentValues();
        // Which calcDistance overload runs depends on the getters' declared type; either one
        // returns 0 when a coordinate is 0.
        double distance = calcDistance(obj.getLongitude(), obj.getLatitude());
        values.put("user_id", obj.getUserId());
        values.put("nick_name", obj.getNickname());
        values.put("online", obj.getOnline());
        values.put("longitude", obj.getLongitude());
        values.put("latitude", obj.getLatitude());
        values.put("distance", distance);
        return mContext.getContentResolver().insert(MyClubStore.UserColumns.CONTENT_URI, values);
    }

    public static void update(Context context, String user_id, String nick_name) {
        // Long.valueOf throws NumberFormatException when user_id is not numeric.
        long uid = Long.valueOf(user_id);
        UserParcel user = query(context, uid);
        // Upsert: an unknown user gets a new row holding only id and nickname.
        if (user == null) {
            ContentValues values = new ContentValues();
            values.put("user_id", uid);
            values.put("nick_name", nick_name);
            context.getContentResolver().insert(MyClubStore.UserColumns.CONTENT_URI, values);
        } else {
            ContentValues values = new ContentValues();
            // Only a changed nickname is written; equal names leave values empty, so no update is
            // issued.
            if (!user.getNick_name().equals(nick_name)) {
                values.put("nick_name", nick_name);
            }
            if (values.size() > 0) {
                StringBuffer sf = new StringBuffer();
                sf.append("user_id");
                sf.append(" = ");
                sf.append(uid);
                context.getContentResolver().update(MyClubStore.UserColumns.CONTENT_URI, values, sf.toString(), null);
            }
        }
    }

    public static void update(Context context, AddFriendParcel obj) {
        // Same upsert as the String overload, with the id and nickname taken from the friend
        // parcel.
        long uid = Long.valueOf(obj.getUserId());
        UserParcel user = query(context, uid);
        if (user == null) {
            ContentValues values = new ContentValues();
            values.put("user_id", uid);
            values.put("nick_name", obj.getNickname());
            context.getContentResolver().insert(MyClubStore.UserColumns.CONTENT_URI, values);
        } else {
            ContentValues values = new ContentValues();
            if (!user.getNick_name().equals(obj.getNickname())) {
                values.put("nick_name", obj.getNickname());
            }
            if (values.size() > 0) {
                StringBuffer sf = new StringBuffer();
                sf.append("user_id");
                sf.append(" = ");
                sf.append(uid);
                context.getContentResolver().update(MyClubStore.UserColumns.CONTENT_URI, values, sf.toString(), null);
            }
        }
    }

    public static void update(Context context, UserStatusInfoParcel obj) {
        long uid = Long.valueOf(obj.getUserId());
        UserParcel user = query(context, uid);
        // Unlike insert(Context, UserStatusInfoParcel), a status for a user not yet in the table
        // is ignored here.
        if (user != null) {
            update(context, user, obj);
        }
    }

    /**
     * Diffs a stored row against a fresh status and writes only what changed, except for distance.
     */
    public static void update(Context context, UserParcel user, UserStatusInfoParcel obj) {
        ContentValues values = new ContentValues();
        if (!user.getNick_name().equals(obj.getNickname())) {
            // A null nickname never overwrites the stored one.
            if (obj.getNickname() != null) {
                values.put("nick_name", obj.getNickname());
            }
        }
        // The row stores online as an int 1 or 0 while the status carries a boolean, so the
        // boolean is mapped before comparing.
        if (user.getOnline() != (obj.getOnline() ? 1 : 0)) {
            values.put("online", obj.getOnline());
        }
        if (user.getLongitude() != obj.getLongitude()) {
            values.put("longitude", obj.getLongitude());
        }
        if (user.getLatitude() != obj.getLatitude()) {
            values.put("latitude", obj.getLatitude());
        }
        if (obj != null) {
            // Distance is recomputed from the status coordinates on every call, so an update is
            // issued even when nothing else changed.
            values.put("distance", calcDistance(obj.getLongitude(), obj.getLatitude()));
        }
        if (values.size() > 0) {
            StringBuffer sf = new StringBuffer();
            sf.append("user_id");
            sf.append(" = ");
            // The row is matched by the status parcel's id string.
            sf.append(obj.getUserId());
            context.getContentResolver().update(MyClubStore.UserColumns.CONTENT_URI, values, sf.toString(), null);
        }
    }

    /**
     * Overwrites the row with this parcel's values and returns the number of rows the provider
     * reports as changed; blank strings are left out, so those columns keep their stored values.
     */
    public static int update(Context context, UserParcel mUserParcel) {
        ContentValues values = getContentValues(mUserParcel);
        StringBuffer sf = new StringBuffer();
        sf.append("user_id");
        sf.append(" = ");
        sf.append(mUserParcel.getUser_id());
        return context.getContentResolver().update(MyClubStore.UserColumns.CONTENT_URI, values, sf.toString(), null);
    }

    public static void update(Context context, UserParcel oldInfo, UserParcel newInfo) {
        // Nothing happens if either parcel is null.
        if (oldInfo != null && newInfo != null) {
            // Null strings on both sides are replaced with "" so that the equals calls below do
            // not throw; this changes the caller's objects.
            if (oldInfo.getUser_name() == null) {
                oldInfo.setUser_name("");
            }
            if (oldInfo.getNick_name() == null) {
                oldInfo.setNick_name("");
            }
            if (oldInfo.getUser_info() == null) {
                oldInfo.setUser_info("");
            }
            if (oldInfo.getVehicle_no() == null) {
                oldInfo.setVehicle_no("");
            }
            if (oldInfo.getPhone() == null) {
                oldInfo.setPhone("");
            }
            if (oldInfo.getEmail() == null) {
                oldInfo.setEmail("");
            }
            if (oldInfo.getCity() == null) {
                oldInfo.setCity("");
            }
            if (oldInfo.getBrief() == null) {
                oldInfo.setBrief("");
            }
            if (oldInfo.getVehicle_code() == null) {
                oldInfo.setVehicle_code("");
            }
            if (oldInfo.getIndustry() == null) {
                oldInfo.setIndustry("");
            }
            if (oldInfo.getRegion() == null) {
                oldInfo.setRegion("");
            }

            if (newInfo.getUser_name() == null) {
                newInfo.setUser_name("");
            }
            if (newInfo.getNick_name() == null) {
                newInfo.setNick_name("");
            }
            if (newInfo.getUser_info() == null) {
                newInfo.setUser_info("");
            }
            if (newInfo.getVehicle_no() == null) {
                newInfo.setVehicle_no("");
            }
            if (newInfo.getPhone() == null) {
                newInfo.setPhone("");
            }
            if (newInfo.getEmail() == null) {
                newInfo.setEmail("");
            }
            if (newInfo.getCity() == null) {
                newInfo.setCity("");
            }
            if (newInfo.getBrief() == null) {
                newInfo.setBrief("");
            }
            if (newInfo.getVehicle_code() == null) {
                newInfo.setVehicle_code("");
            }
            if (newInfo.getIndustry() == null) {
                newInfo.setIndustry("");
            }
            if (newInfo.getRegion() == null) {
                newInfo.setRegion("");
            }

            // Only profile fields are compared; online, distance and the coordinates are not part
            // of this diff.
            ContentValues values = new ContentValues();
            if (!oldInfo.getUser_name().equals(newInfo.getUser_name())) {
                values.put("user_name", newInfo.getUser_name());
            }
            if (!oldInfo.getNick_name().equals(newInfo.getNick_name())) {
                values.put("nick_name", newInfo.getNick_name());
            }
            if (!oldInfo.getUser_info().equals(newInfo.getUser_info())) {
                values.put("user_info", newInfo.getUser_info());
            }
            if (!oldInfo.getVehicle_no().equals(newInfo.getVehicle_no())) {
                values.put("vehicle_no", newInfo.getVehicle_no());
            }
            if (!oldInfo.getPhone().equals(newInfo.getPhone())) {
                values.put("phone", newInfo.getPhone());
            }
            if (oldInfo.getSex() != newInfo.getSex()) {
                values.put("sex", Integer.valueOf(newInfo.getSex()));
            }
            if (oldInfo.getAge() != newInfo.getAge()) {
                values.put("age", Integer.valueOf(newInfo.getAge()));
            }
            if (!oldInfo.getEmail().equals(newInfo.getEmail())) {
                values.put("email", newInfo.getEmail());
            }
            if (oldInfo.getBirth() != newInfo.getBirth()) {
                values.put("birth", newInfo.getBirth());
            }
            if (!oldInfo.getCity().equals(newInfo.getCity())) {
                values.put("city", newInfo.getCity());
            }
            if (oldInfo.getAuth_type() != newInfo.getAuth_type()) {
                values.put("auth_type", Integer.valueOf(newInfo.getAuth_type()));
            }
            if (!oldInfo.getBrief().equals(newInfo.getBrief())) {
                values.put("brief", newInfo.getBrief());
            }
            if (oldInfo.getApply_time() != newInfo.getApply_time()) {
                values.put("apply_time", newInfo.getApply_time());
            }
            if (!oldInfo.getVehicle_code().equals(newInfo.getVehicle_code())) {
                values.put("vehicle_code", newInfo.getVehicle_code());
            }
            if (!oldInfo.getIndustry().equals(newInfo.getIndustry())) {
                values.put("industry", newInfo.getIndustry());
            }
            // The interest comparison is order-sensitive, so the same values in another order
            // count as a change and rewrite the column.
            if (!isEquals(oldInfo.getInterest(), newInfo.getInterest())) {
                String interest = arrayToString(newInfo.getInterest());
                values.put("interest", interest);
            }
            // An update is issued only if at least one field differs, matched by the new parcel's
            // id.
            if (values.size() > 0) {
                StringBuffer sf = new StringBuffer();
                sf.append("user_id");
                sf.append(" = ");
                sf.append(newInfo.getUser_id());
                context.getContentResolver().update(MyClubStore.UserColumns.CONTENT_URI, values, sf.toString(), null);
            }
        }

    }

    /**
     * Sets every row to offline.
     */
    public static void update(Context mContext) {
        ContentValues values = new ContentValues();
        values.put("online", (byte) 0);
        if (values.size() > 0) {
            StringBuffer sf = new StringBuffer();
            // The selection " 1 = 1 " is true for every row, so the update applies to the whole
            // table.
            sf.append(" 1 = 1 ");
            mContext.getContentResolver().update(MyClubStore.UserColumns.CONTENT_URI, values, sf.toString(), null);
        }
    }

    /**
     * Returns the number of rows the provider reports as deleted, 0 if the id is unknown.
     */
    public static int delete(Context mContext, long user_id) {
        StringBuffer sf = new StringBuffer();
        sf.append("user_id");
        sf.append(" = ");
        sf.append(user_id);
        return mContext.getContentResolver().delete(MyClubStore.UserColumns.CONTENT_URI, sf.toString(), null);
    }

    public static boolean delete(Context mContext, List<Long> list) {

        // Calls the provider class directly instead of going through the ContentResolver, and
        // returns whatever it reports.
        return MyClubContentProvider.DeleteUsers(list);
    }

    public static UserParcel userStatusToUserParcel(UserStatusInfoParcel item) {
        if (item == null) {
            return null;
        }
        UserParcel user = new UserParcel();
        // Long.parseLong throws NumberFormatException when the status id is not numeric.
        user.setUser_id(Long.parseLong(item.getUserId()));
        user.setNick_name(item.getNickname());

        user.setLongitude(item.getLongitude());
        user.setLatitude(item.getLatitude());
        // The boolean online flag becomes 1 or 0 for the row model.
        user.setOnline(item.getOnline() ? 1 : 0);

        user.setDistance(item.getDistance());

        return user;
    }

    public static UserStatusInfoParcel userStatusToUserParcel(UserParcel item) {
        if (item == null) {
            return null;
        }
        UserStatusInfoParcel user = new UserStatusInfoParcel();
        user.setUserId(String.valueOf(item.getUser_id()));
        user.setNickname(item.getNick_name());

        user.setLongitude(item.getLongitude());
        user.setLatitude(item.getLatitude());
        // Only exactly 1 counts as online; any other stored value maps to false.
        user.setOnline(item.getOnline() == 1);

        // Casting truncates the distance, e.g. 1234.9 becomes 1234.
        user.setDistance((int) item.getDistance());
        return user;

    }

    /**
     * Reads the cursor's current row, so the caller must have positioned it; getColumnIndexOrThrow
     * throws IllegalArgumentException if a column is missing.
     */
    public static UserStatusInfoParcel getUserStatusParcel(Cursor cursor) {

        UserStatusInfoParcel mUserParcel = null;
        if (cursor == null) {
            return mUserParcel;
        } else {
            mUserParcel = new UserStatusInfoParcel();
        }
        mUserParcel.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
        mUserParcel.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("nick_name")));
        mUserParcel.setOnline(cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1);
        // Distance is read as a float and truncated to int.
        mUserParcel.setDistance((int) cursor.getFloat(cursor.getColumnIndexOrThrow("distance")));

        mUserParcel.setLongitude(cursor.getLong(cursor.getColumnIndexOrThrow("longitude")));

        mUserParcel.setLatitude(cursor.getLong(cursor.getColumnIndexOrThrow("latitude")));
        return mUserParcel;
    }

    /**
     * Reads the current row into a full UserParcel; every string column comes back as "" instead
     * of null, so callers can call equals on it directly.
     */
    public static UserParcel getUserParcel(Cursor cursor) {
        UserParcel mUserParcel = null;
        if (cursor == null) {
            return mUserParcel;
        } else {
            mUserParcel = new UserParcel();
        }
        mUserParcel.setUser_id(cursor.getLong(cursor.getColumnIndexOrThrow("user_id")));
        String user_name = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
        if (user_name == null) {
            user_name = "";
        }
        mUserParcel.setUser_name(user_name);
        String nick_name = cursor.getString(cursor.getColumnIndexOrThrow("nick_name"));
        if (nick_name == null) {
            nick_name = "";
        }
        mUserParcel.setNick_name(nick_name);
        mUserParcel.setOnline(cursor.getInt(cursor.getColumnIndexOrThrow("online")));
        mUserParcel.setDistance(cursor.getFloat(cursor.getColumnIndexOrThrow("distance")));

        mUserParcel.setLongitude(cursor.getLong(cursor.getColumnIndexOrThrow("longitude")));
        mUserParcel.setLatitude(cursor.getLong(cursor.getColumnIndexOrThrow("latitude")));

        String user_info = cursor.getString(cursor.getColumnIndexOrThrow("user_info"));
        if (user_info == null) {
            user_info = "";
        }
        
        mUserParcel.setUser_info(user_info);
        String vehicle_no = cursor.getString(cursor.getColumnIndexOrThrow("vehicle_no"));
        if (vehicle_no == null) {
            vehicle_no = "";
        }
        mUserParcel.setVehicle_no(vehicle_no);
        String phone = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
        if (phone == null) {
            phone = "";
        }
        mUserParcel.setPhone(phone);
        // sex, age and auth_type are narrowed to byte, so stored values outside -128..127 wrap.
        mUserParcel.setSex((byte) cursor.getInt(cursor.getColumnIndexOrThrow("sex")));
        mUserParcel.setAge((byte) cursor.getInt(cursor.getColumnIndexOrThrow("age")));
        String email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
        if (email == null) {
            email = "";
        }
        mUserParcel.setEmail(email);
        mUserParcel.setBirth(cursor.getLong(cursor.getColumnIndexOrThrow("birth")));

        String city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
        if (city == null) {
            city = "";
        }

        mUserParcel.setCity(city);

        mUserParcel.setAuth_type((byte) cursor.getInt(cursor.getColumnIndexOrThrow("auth_type")));
        String brief = cursor.getString(cursor.getColumnIndexOrThrow("brief"));
        if (brief == null) {
            brief = "";
        }
        mUserParcel.setBrief(brief);
        mUserParcel.setApply_time(cursor.getLong(cursor.getColumnIndexOrThrow("apply_time")));

        String vehicle_code = cursor.getString(cursor.getColumnIndexOrThrow("vehicle_code"));
        if (vehicle_code == null) {
            vehicle_code = "";
        }
        mUserParcel.setVehicle_code(vehicle_code);
        String interest = cursor.getString(cursor.getColumnIndexOrThrow("interest"));
        if (interest == null) {
            interest = "";
        }
        // The comma-separated interest column is parsed back into a list, and an empty column
        // gives an empty list.
        mUserParcel.setInterest(stringToArray(interest));
        String industry = cursor.getString(cursor.getColumnIndexOrThrow("industry"));
        if (industry == null) {
            industry = "";
        }
        mUserParcel.setIndustry(industry);
        return mUserParcel;
    }

    /**
     * Returns null for a null parcel. Numeric columns are always written, while string columns are
     * written only when non-empty, so an update cannot clear a string column to "".
     */
    private static ContentValues getContentValues(UserParcel mUserParcel) {
        ContentValues values = null;
        if (mUserParcel != null) {
            values = new ContentValues();
            values.put("user_id", mUserParcel.getUser_id());
            if (!TextUtils.isEmpty(mUserParcel.getUser_name())) {
                values.put("user_name", mUserParcel.getUser_name());
            }
            if (!TextUtils.isEmpty(mUserParcel.getNick_name())) {
                values.put("nick_name", mUserParcel.getNick_name());
            }
            values.put("online", mUserParcel.getOnline());
            values.put("distance", mUserParcel.getDistance());
            values.put("longitude", mUserParcel.getLongitude());
            values.put("latitude", mUserParcel.getLatitude());
            if (!TextUtils.isEmpty(mUserParcel.getUser_info())) {
                values.put("user_info", mUserParcel.getUser_info());
            }
            if (!TextUtils.isEmpty(mUserParcel.getVehicle_no())) {
                values.put("vehicle_no", mUserParcel.getVehicle_no());
            }
            if (!TextUtils.isEmpty(mUserParcel.getPhone())) {
                values.put("phone", mUserParcel.getPhone());
            }
            values.put("sex", Integer.valueOf(mUserParcel.getSex()));
            values.put("age", Integer.valueOf(mUserParcel.getAge()));
            if (!TextUtils.isEmpty(mUserParcel.getEmail())) {
                values.put("email", mUserParcel.getEmail());
            }
            values.put("birth", mUserParcel.getBirth());
            if (!TextUtils.isEmpty(mUserParcel.getCity())) {
                values.put("city", mUserParcel.getCity());
            }
            values.put("auth_type", Integer.valueOf(mUserParcel.getAuth_type()));
            if (!TextUtils.isEmpty(mUserParcel.getBrief())) {
                values.put("brief", mUserParcel.getBrief());
            }
            values.put("apply_time", mUserParcel.getApply_time());
            if (!TextUtils.isEmpty(mUserParcel.getVehicle_code())) {
                values.put("vehicle_code", mUserParcel.getVehicle_code());
            }
            // A non-null empty interest list is written as "", while a null list leaves the column
            // out.
            if (mUserParcel.getInterest() != null) {
                String interest = arrayToString(mUserParcel.getInterest());
                values.put("interest", interest);
            }
            if (!TextUtils.isEmpty(mUserParcel.getIndustry())) {
                values.put("industry", mUserParcel.getIndustry());
            }

        }
        return values;
    }
	
}
