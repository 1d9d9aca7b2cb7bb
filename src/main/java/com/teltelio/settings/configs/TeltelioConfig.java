/*
 * Holds the app's user settings as a process-wide singleton backed by a named preferences store,
 * plus fixed file and folder names used under the external storage root. initPreferences must run
 * first: it creates the singleton if needed, binds it to the "Teltelio" store through the
 * inherited initPrefer, and copies each stored value into a field, falling back to built-in
 * defaults. After that, getters return the cached fields without touching storage, and each setter
 * updates its field and writes through to the store, most of them only when the value changed.
 * Loading also seeds a soft-update date and a trial start time taken from the store, a trial file
 * or the current clock.
 */
package com.teltelio.settings.configs;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Instances are normally reached via getInstance; the public constructor makes a separate object,
 * but every setter writes through the static mConfig rather than this.
 */
public class TeltelioConfig extends DefaultConfig implements TeltelioDefs {

    /**
     * Each file name starts with a slash so it can be appended directly to a directory path such
     * as PATH_GOU.
     */
    public final static String FILE_NAME_CFGDEF_INI = "/CfgDefault.ini";
    public static final String FILE_NAME_DEFAULT_INI = "/Default.ini";
    public static final String FILE_NAME_SYS_INI = "/Sys.ini";
    public static final String FILE_NAME_LOGDAT = "/Log.dat";
    public static final String FILE_NAME_CODE = "/ActivCode.txt";
    public static final String FILE_NAME_OLD_CODE = "/activecode.txt";
    public static final String FILE_NAME_MAPCFG_BIG = "/mapcfg_big.dat";
    public static final String FILE_NAME_MAPCFG_SML = "/mapcfg_sml.dat";
    public static final String FILE_NAME_MAPCFG_NOR = "/mapcfg.dat";
    public static final String FILE_NAME_FORM_SHARE = "/zhazha.JPG";
    public static final String FILE_NAME_GPSSRC = "/gpssource.jpg";
    public static final String FILE_NAME_GPSJPG = "/gpsexport.jpg";
    public static final String FILE_NAME_TRIAL_TIME = "/.goumaptm.dat";
    public static final String FILE_NAME_THEME_YUNNAN = "/yunnan.rpi";
    public static final String FILE_NAME_THEME_ZHUCHE = "/yihaizhuche.rpi";
    public static final String FILE_NAME_VOCHICE = "/vochice.xml";
    public static final String FILE_NAME_RESOURCE_DAT = "/jhwrdic.dat";
    public static final String FILE_NAME_RESOURCE_IRF = "/Resource.irf";

    public static final String FILE_NAME_MAP_DATA_A11 = "/data.a11";
    public static final String FILE_NAME_AGES = "/age.xml";
    public static final String FILE_NAME_INTEREST = "/interest.xml";
    public static final String FILE_NAME_INDUSTRY = "/industry.xml";

    /**
     * Folder names also carry a leading slash, so a full path is built by plain concatenation,
     * e.g. PATH_GOU + PATH_NAME_MAP.
     */
    public static final String PATH_NAME_SKIN = "/skin";
    public static final String PATH_NAME_CFG = "/cfg2";
    public static final String PATH_NAME_MAP = "/map";
    public static final String PATH_NAME_WAYPOINT = "/Waypoint";
    public static final String PATH_NAME_TRACK = "/Track";
    public static final String PATH_NAME_EXPORT = "/export";
    public static final String PATH_NAME_IMPORT = "/import";
    public static final String PATH_NAME_ROUTE = "/Route";
    public static final String PATH_NAME_MYCLUB = "/myclub";
    public static final String PATH_NAME_TOPICMAPS = "/topicmaps";
    public static final String PATH_NAME_GOU = "/Gou";
    public static final String PATH_NAME_BASEMAP = "/basemap";
    public static final String PATH_NAME_TERRAIN = "/terrain";
    public static final String PATH_NAME_LANG = "/Language";
    public static final String PATH_NAME_VEH = "/veh";

    public static boolean HAS_SDCARD_PATH = false;
    /**
     * Evaluated once when the class loads, from the platform's primary external storage directory.
     */
    public static String PATH_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Concatenated at class initialization, so a later assignment to PATH_SDCARD does not change
     * PATH_GOU; it must be reassigned as well.
     */
    public static String PATH_GOU = PATH_SDCARD + PATH_NAME_GOU;

    /**
     * Store name handed to initPrefer; changing it points the app at a different store and leaves
     * existing values unread.
     */
    private final static String PREFS_NAME = "Teltelio";

    /**
     * These key strings are what gets persisted; renaming one makes previously saved values
     * unreachable and the field falls back to its default.
     */
    private final static String TIMEZONE = "timezone";
    private final static String TIMEZONE_CITY = "timezone_city";
    private final static String TIME_FORMAT = "time_format";
    private final static String SOUND_LANGUAGE = "sound_language";
    private final static String SOUND_VOICE = "sound_voice";
    private final static String NAVIGATE_STOP = "navigate_stop";

    private final static String LAST_LONG = "LastLong";
    private final static String LAST_LATI = "LastLati";
    private final static String ALTITUDE = "Altitude";
    private final static String LAST_TIME = "LastTime";
    private final static String POINTNAME = "PontName";
    private final static String FAVORITENAME = "FavoriteName";
    private final static String HISTORYNAME = "HistoryName";
    private final static String PRESSURE = "Pressure";

    private final static String STR_CITY_NAME = "city_name";
    public final static String STR_CURR_CITY_NAME = "curr_city_name";
    private final static String STR_NAME_PROV_ID = "name_prov_id";
    private final static String STR_NAME_PROV_NAME = "name_prov_name";
    private final static String STR_SPELL_PROV_ID = "spell_prov_id";
    private final static String STR_SPELL_PROV_NAME = "spell_prov_name";
    private final static String STR_ID_CITY_NEAR = "id_city_near";
    private final static String STR_ID_CITY = "id_city";
    private final static String STR_ID_ROAD = "id_road";
    private final static String STR_ID_TOWN = "id_town";
    private final static String STR_ID_CURR_CITY = "id_curr_city";

    private final static String STR_CODE = "md5_code";
    private final static String STR_BUY_DEVICEID = "deviceid";
    private final static String STR_FREE_TIME = "free_time";
    private final static String STR_BUY_MAPVERSION = "map_version";
    private final static String STR_PRICE = "price";

    private final static String STR_DAY_MODE = "daymode";
    private final static String STR_LOGCAT = "logcat";
    private final static String STR_INPUT_SYSTEM = "input_system";
    private final static String STR_GPS_STATUS = "gps_status";
    private final static String STR_CUSTOM_SDPATH = "custom_sdpath";
    private final static String STR_NATION_MAP = "nation_map";
    private final static String STR_SOFT_UPDATE_TIME = "soft_update_time";

    /**
     * The single shared instance, created lazily by initPreferences or getInstance and never reset
     * in this class.
     */
    private static TeltelioConfig mConfig = null;

    private String mTimeZone = null;
    private String mTimeZoneCity = null;
    private int mTimeFormat = 0;
    private int mSoundLanguage = 0;
    private int mSoundVoice = 0;
    private boolean mNavigateStop = true;

    /**
     * Province and city share one default id, town and road another; the same constants seed the
     * fields below and serve as fallbacks in initPreferences.
     */
    private final static long DEF_ID_PROV = 110000l;
    private final static long DEF_ID_CITY = 110000l;
    private final static long DEF_ID_TOWN = 110105l;
    private final static long DEF_ID_ROAD = 110105l;

    /**
     * These initializers match the fallbacks used in initPreferences, so an instance used before
     * loading reports the same coordinates and time.
     */
    private long mLastLong = 11649932l;
    private long mLastLati = 3997504l;
    private long mAltitude = 0;
    private long mLastTime = 0;
    private int mPontName = 0;
    private int nFavorityName = 0;
    private int nHistoryName = 0;
    private double mPressure = 1019.46;

    private long mIdCityNear = DEF_ID_PROV;
    private long mIdCity = DEF_ID_CITY;
    private long mIdDown = DEF_ID_TOWN;
    private long mIdRoad = DEF_ID_ROAD;
    private String mCityName = null;

    private long mNameProvId = DEF_ID_PROV;
    private String mNameProvName = null;
    private long mSpellProvId = DEF_ID_PROV;
    private String mSpellProvName = null;
    private long mCurrCityId = DEF_ID_CITY;
    private String mCurrCityName = null;

    private String mCode = null;
    private String mBuyDeviceId = null;
    private String mBuyMapVer = "";
    private float mBuyPrice = 0;
    private long mFreeTime = 0;

    private boolean mbDayMode = false;
    private boolean mbLogcat = false;
    private boolean mbInputSysMtd = false;

    /**
     * mbGpsStatus and mbNationMap default to true here and in initPreferences; the other flags
     * default to false.
     */
    private boolean mbGpsStatus = true;

    private String mCustomSdPath = null;
    private boolean mbNationMap = true;
    private String mSoftUpdateTime = null;
    private boolean isCompassNavigate = false;
    private boolean isTrackNavi = false;
    /**
     * -1 is also the fallback read in initPreferences when no track id has been stored.
     */
    private int iTrackID = -1;

    public TeltelioConfig() {

    }

    /**
     * Must run before the getters return stored data and before any setter is used, since setters
     * write through mConfig. Calling it again reloads every field from the store.
     */
    public static void initPreferences(Context context) {
        if (mConfig == null) {
            mConfig = new TeltelioConfig();
        }

        // Binding has to come before every getSharedPref call below, which depend on it.
        mConfig.initPrefer(context, PREFS_NAME);

        // Both time zone keys fall back to the device zone's long display name in the default
        // locale, not a zone id.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        mConfig.mTimeZone = mConfig.getSharedPrefString(TIMEZONE, tz.getDisplayName());
        mConfig.mTimeZoneCity = mConfig.getSharedPrefString(TIMEZONE_CITY, tz.getDisplayName());
        mConfig.mTimeFormat = mConfig.getSharedPrefInt(TIME_FORMAT, 0);
        mConfig.mSoundLanguage = mConfig.getSharedPrefInt(SOUND_LANGUAGE, 0);
        mConfig.mSoundVoice = mConfig.getSharedPrefInt(SOUND_VOICE, 0);
        mConfig.mNavigateStop = mConfig.getSharedPrefBoolean(NAVIGATE_STOP, true);
        // These three keys are inline literals; the matching setters repeat the same strings, so
        // both places must change together.
        mConfig.isCompassNavigate = mConfig.getSharedPrefBoolean("compass_navigate", false);
        mConfig.isTrackNavi = mConfig.getSharedPrefBoolean("track_navi", false);
        mConfig.iTrackID = mConfig.getSharedPrefInt("TrackParaId", -1);

        // Fallbacks repeat the field initializers literally; a changed default has to be changed
        // in both places.
        mConfig.mLastLong = mConfig.getSharedPrefLong(LAST_LONG, 11649932l);
        mConfig.mLastLati = mConfig.getSharedPrefLong(LAST_LATI, 3997504l);
        mConfig.mAltitude = mConfig.getSharedPrefLong(ALTITUDE, 0l);
        mConfig.mLastTime = mConfig.getSharedPrefLong(LAST_TIME, 0l);
        mConfig.mPontName = mConfig.getSharedPrefInt(POINTNAME, 0);
        mConfig.nFavorityName = mConfig.getSharedPrefInt(FAVORITENAME, 0);
        mConfig.nHistoryName = mConfig.getSharedPrefInt(HISTORYNAME, 0);
        // The value is persisted as a float, so a reload returns the float rounding of what
        // setPressure was given. The default is in hPa, the unit of the pressure sensor.
        mConfig.mPressure = mConfig.getSharedPrefFloat(PRESSURE, 1019.46f);
        mConfig.mIdCityNear = mConfig.getSharedPrefLong(STR_ID_CITY_NEAR, DEF_ID_PROV);
        mConfig.mIdCity = mConfig.getSharedPrefLong(STR_ID_CITY, DEF_ID_CITY);
        mConfig.mIdDown = mConfig.getSharedPrefLong(STR_ID_TOWN, DEF_ID_TOWN);
        mConfig.mIdRoad = mConfig.getSharedPrefLong(STR_ID_ROAD, DEF_ID_ROAD);
        // Name fallbacks come from string resources, so they follow the device language, while the
        // id fallbacks are fixed constants.
        mConfig.mCityName = mConfig.getSharedPrefString(STR_CITY_NAME, context.getString(R.string.go_def_city_name));

        mConfig.mNameProvId = mConfig.getSharedPrefLong(STR_NAME_PROV_ID, DEF_ID_PROV);
        mConfig.mNameProvName = mConfig.getSharedPrefString(STR_NAME_PROV_NAME, context
                .getString(R.string.go_def_prov_name));
        mConfig.mSpellProvId = mConfig.getSharedPrefLong(STR_SPELL_PROV_ID, DEF_ID_PROV);
        mConfig.mSpellProvName = mConfig.getSharedPrefString(STR_SPELL_PROV_NAME, context
                .getString(R.string.go_def_prov_name));
        mConfig.mCurrCityId = mConfig.getSharedPrefLong(STR_ID_CURR_CITY, DEF_ID_CITY);
        mConfig.mCurrCityName = mConfig.getSharedPrefString(STR_CURR_CITY_NAME, context
                .getString(R.string.go_def_city_name));

        // Null fallbacks mean no code or device id has been saved yet; callers of getCode and
        // getBuyDeviceId must handle null.
        mConfig.mCode = mConfig.getSharedPrefString(STR_CODE, null);
        mConfig.mBuyDeviceId = mConfig.getSharedPrefString(STR_BUY_DEVICEID, null);

        mConfig.mFreeTime = mConfig.getSharedPrefLong(STR_FREE_TIME, 0l);
        mConfig.mbDayMode = mConfig.getSharedPrefBoolean(STR_DAY_MODE, false);
        mConfig.mbLogcat = mConfig.getSharedPrefBoolean(STR_LOGCAT, false);
        mConfig.mbInputSysMtd = mConfig.getSharedPrefBoolean(STR_INPUT_SYSTEM, false);
        mConfig.mbGpsStatus = mConfig.getSharedPrefBoolean(STR_GPS_STATUS, true);
        // Null here means no custom storage path has been chosen.
        mConfig.mCustomSdPath = mConfig.getSharedPrefString(STR_CUSTOM_SDPATH, null);
        mConfig.mbNationMap = mConfig.getSharedPrefBoolean(STR_NATION_MAP, true);
        mConfig.mSoftUpdateTime = mConfig.getSharedPrefString(STR_SOFT_UPDATE_TIME, null);
        // An absent or empty update date is replaced by today's date as eight digits in yyyyMMdd
        // form, in the default time zone, and persisted via setSoftUpdateTime, so later loads read
        // that stored first-run date instead of today.
        if (TextUtils.isEmpty(mConfig.mSoftUpdateTime)) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            Date curDate = new Date();
            String str = formatter.format(curDate);
            mConfig.setSoftUpdateTime(str);
        }

        // Trial start time: take it from prefs, else from the trial file, else start it now
        if (mConfig.mFreeTime == 0) {
            // A non-zero value from the file is kept in memory only; it is assigned directly
            // rather than through setFreeTime, so the store stays at 0 and the file is consulted
            // again on the next load.
            mConfig.mFreeTime = TeltelioTools.readTrialTime();
            if (mConfig.mFreeTime == 0) {
                // Only when both sources give 0 does the trial begin now; setFreeTime saves the
                // time to the store and the file then receives the same value read back through
                // getFreeTime.
                mConfig.setFreeTime(System.currentTimeMillis());
                TeltelioTools.writeTrialTime(mConfig.getFreeTime());
            }
        }
    }

    /**
     * Creates the instance without loading anything, so before initPreferences the fields hold
     * only their initializers and setters write before initPrefer has bound a store.
     */
    public static TeltelioConfig getInstance() {
        if (mConfig == null) {
            mConfig = new TeltelioConfig();
        }
        return mConfig;
    }

    // Pads a shortened region id with trailing zeros up to six digits
    private long convertCityId(long id) {
        // Ranges are exclusive at both ends, so 10, 100, 1000, 10000, negatives and any value of
        // 100000 or more pass through unchanged. Examples: 11 becomes 110000, 110 becomes 110000,
        // 1101 becomes 110100 and 11010 becomes 110100.
        if (id > 10 && id < 100) {
            id = id * 10000;
        } else if (id > 100 && id < 1000) {
            id = id * 1000;
        } else if (id > 1000 && id < 10000) {
            id = id * 100;
        } else if (id > 10000 && id < 100000) {
            id = id * 10;
        }
        return id;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public String getTimeZoneCity() {
        return mTimeZoneCity;
    }

    public int getTimeFormat() {
        return mTimeFormat;
    }

    public int getSoundLanguage() {
        return mSoundLanguage;
    }

    public int getSoundVoice() {
        return mSoundVoice;
    }

    public boolean getNavigateStop() {
        return mNavigateStop;
    }

    public boolean getCompassNavigateState() {
        return isCompassNavigate;
    }

    public boolean getTrackNavigateState() {
        return isTrackNavi;
    }

    public int getTrackID() {
        return iTrackID;
    }

    public void setTimeZone(String value) {
        // mTimeZone is dereferenced, so initPreferences must have loaded it first; a null argument
        // is stored, unlike in the name setters.
        if (!mTimeZone.equals(value)) {
            mTimeZone = value;
            mConfig.setSharedPref(TIMEZONE, mTimeZone);
        }
    }

    public void setTimeZoneCity(String value) {
        if (!mTimeZoneCity.equals(value)) {
            mTimeZoneCity = value;
            mConfig.setSharedPref(TIMEZONE_CITY, mTimeZoneCity);
        }
    }

    /**
     * Numeric and boolean setters share one pattern: the field and store change only on a new
     * value, so repeating a value costs no store write.
     */
    public void setTimeFormat(int value) {
        if (mTimeFormat != value) {
            mTimeFormat = value;
            mConfig.setSharedPref(TIME_FORMAT, mTimeFormat);
        }
    }

    public void setSoundLanguage(int value) {
        if (mSoundLanguage != value) {
            mSoundLanguage = value;
            mConfig.setSharedPref(SOUND_LANGUAGE, mSoundLanguage);
        }
    }

    public void setSoundVoice(int value) {
        if (mSoundVoice != value) {
            mSoundVoice = value;
            mConfig.setSharedPref(SOUND_VOICE, mSoundVoice);
        }
    }

    public void setNavigateStop(boolean bool) {
        if (mNavigateStop != bool) {
            mNavigateStop = bool;
            mConfig.setSharedPref(NAVIGATE_STOP, mNavigateStop);
        }
    }


    public long getLastLong() {
        return mLastLong;
    }

    public long getLastLati() {
        return mLastLati;
    }

    public long getAltitude() {
        return mAltitude;
    }

    public long getLastTime() {
        return mLastTime;
    }

    public int getPontName() {
        return mPontName;
    }

    public int getFavorityName() {
        return nFavorityName;
    }

    public int getHistoryName() {
        return nHistoryName;
    }

    public double getPressure() {
        return mPressure;
    }

    public long getNearPointCityId() {
        return mIdCityNear;
    }

    public long getCityId() {
        return mIdCity;
    }

    public long getDownId() {
        return mIdDown;
    }

    public long getRoadId() {
        return mIdRoad;
    }

    public long getNameProvId() {
        return mNameProvId;
    }

    public String getNameProvName() {
        return mNameProvName;
    }

    public long getSpellProvId() {
        return mSpellProvId;
    }

    public String getSpellProvName() {
        return mSpellProvName;
    }

    public long getCurrentCityId() {
        return mCurrCityId;
    }

    public String getCityName() {
        return mCityName;
    }

    public String getCurrentCityName() {
        return mCurrCityName;
    }

    public String getCode() {
        return mCode;
    }

    public String getBuyDeviceId() {
        return mBuyDeviceId;
    }

    public long getFreeTime() {
        return mFreeTime;
    }

    public boolean getLogcat() {
        return mbLogcat;
    }

    public boolean getDayMode() {
        return mbDayMode;
    }

    public boolean getInputSystem() {
        return mbInputSysMtd;
    }

    public boolean getGpsStatus() {
        return mbGpsStatus;
    }

    public String getCustomSdPath() {
        return mCustomSdPath;
    }

    public boolean isNationMap() {
        return mbNationMap;
    }

    public String getSoftUpdateTime() {
        return mSoftUpdateTime;
    }

    public void setLastLong(long value) {
        if (mLastLong != value) {
            mLastLong = value;
            mConfig.setSharedPref(LAST_LONG, mLastLong);
        }
    }

    public void setLastLati(long value) {
        if (mLastLati != value) {
            mLastLati = value;
            mConfig.setSharedPref(LAST_LATI, mLastLati);
        }
    }

    public void setAltitude(long value) {
        if (mAltitude != value) {
            mAltitude = value;
            mConfig.setSharedPref(ALTITUDE, mAltitude);
        }
    }

    public void setLastTime(long value) {
        if (mLastTime != value) {
            mLastTime = value;
            mConfig.setSharedPref(LAST_TIME, mLastTime);
        }
    }

    public void setPontName(int value) {
        if (mPontName != value) {
            mPontName = value;
            mConfig.setSharedPref(POINTNAME, mPontName);
        }
    }

    public void setFavorityName(int value) {
        if (nFavorityName != value) {
            nFavorityName = value;
            mConfig.setSharedPref(FAVORITENAME, nFavorityName);
        }
    }

    public void setHistoryName(int value) {
        if (nHistoryName != value) {
            nHistoryName = value;
            mConfig.setSharedPref(HISTORYNAME, nHistoryName);
        }
    }

    public void setPressure(double value) {
        // The comparison uses the full double, so a value differing only beyond float precision
        // still triggers a write of the same float.
        if (mPressure != value) {
            mPressure = value;
            mConfig.setSharedPref(PRESSURE, (float) mPressure);
        }
    }

    /**
     * Stored as given; unlike setCityId and setCurrentCityId, no short-id padding is applied.
     */
    public void setNearPointCityId(long value) {
        if (mIdCityNear != value) {
            mIdCityNear = value;
            mConfig.setSharedPref(STR_ID_CITY_NEAR, mIdCityNear);
        }
    }

    public void setCityId(long value) {
        // The padded id is what gets compared, so passing 11 while 110000 is stored causes no
        // write.
        long id = convertCityId(value);
        if (mIdCity != id) {
            mIdCity = id;
            mConfig.setSharedPref(STR_ID_CITY, mIdCity);
        }
    }

    /**
     * Takes an int although the field and stored value are long; the int widens for both the
     * comparison and the write.
     */
    public void setDownId(int value) {
        if (mIdDown != value) {
            mIdDown = value;
            mConfig.setSharedPref(STR_ID_TOWN, mIdDown);
        }
    }

    public void setRoadId(int value) {
        if (mIdRoad != value) {
            mIdRoad = value;
            mConfig.setSharedPref(STR_ID_ROAD, mIdRoad);
        }
    }

    public void setNameProvId(long value) {
        if (mNameProvId != value) {
            mNameProvId = value;
            mConfig.setSharedPref(STR_NAME_PROV_ID, mNameProvId);
        }
    }

    public void setNameProvName(String value) {
        // Null is ignored, so these name setters cannot clear a name; equals is called on the
        // argument, which keeps the check working while the field is still null.
        if (value != null && !value.equals(mNameProvName)) {
            mNameProvName = value;
            mConfig.setSharedPref(STR_NAME_PROV_NAME, mNameProvName);
        }
    }

    public void setSpellProvId(long value) {
        if (mSpellProvId != value) {
            mSpellProvId = value;
            mConfig.setSharedPref(STR_SPELL_PROV_ID, mSpellProvId);
        }
    }

    public void setSpellProvName(String value) {
        if (value != null && !value.equals(mSpellProvName)) {
            mSpellProvName = value;
            mConfig.setSharedPref(STR_SPELL_PROV_NAME, mSpellProvName);
        }
    }

    public void setCurrentCityId(long value) {
        // Same padding as setCityId, e.g. 4401 is stored as 440100.
        long id = convertCityId(value);
        if (mCurrCityId != id) {
            mCurrCityId = id;
            mConfig.setSharedPref(STR_ID_CURR_CITY, mCurrCityId);
        }
    }

    public void setCityName(String value) {
        if (value != null && !value.equals(mCityName)) {
            mCityName = value;
            mConfig.setSharedPref(STR_CITY_NAME, mCityName);
        }
    }

    public void setCurrentCityName(String value) {
        if (value != null && !value.equals(mCurrCityName)) {
            mCurrCityName = value;
            mConfig.setSharedPref(STR_CURR_CITY_NAME, mCurrCityName);
        }
    }

    public void setCompassNavigateState(boolean value) {
        if (isCompassNavigate != value) {
            isCompassNavigate = value;
            // The key literal must match the one read in initPreferences.
            mConfig.setSharedPref("compass_navigate", isCompassNavigate);
        }
    }

    public void setTrackNavigateState(boolean value) {
        if (isTrackNavi != value) {
            isTrackNavi = value;
            mConfig.setSharedPref("track_navi", isTrackNavi);
        }
    }

    public void setTrackID(int value) {
        if (iTrackID != value) {
            iTrackID = value;
            mConfig.setSharedPref("TrackParaId", iTrackID);
        }
    }

    public void setCode(String value) {
        // Same null rule as the name setters: once a code is saved it can be replaced but not
        // removed through this class.
        if (value != null && !value.equals(mCode)) {
            mCode = value;
            mConfig.setSharedPref(STR_CODE, mCode);
        }
    }

    public void setBuyDeviceId(String value) {
        if (value != null && !value.equals(mBuyDeviceId)) {
            mBuyDeviceId = value;
            mConfig.setSharedPref(STR_BUY_DEVICEID, mBuyDeviceId);
        }
    }

    /**
     * Also called from initPreferences when a new trial starts, which is what puts the start time
     * into the store.
     */
    public void setFreeTime(long time) {
        if (mFreeTime != time) {
            mFreeTime = time;
            mConfig.setSharedPref(STR_FREE_TIME, mFreeTime);
        }
    }

    public void setDayMode(boolean bool) {
        if (mbDayMode != bool) {
            mbDayMode = bool;
            mConfig.setSharedPref(STR_DAY_MODE, mbDayMode);
        }
    }

    public void setLogcat(boolean bool) {
        if (mbLogcat != bool) {
            mbLogcat = bool;
            mConfig.setSharedPref(STR_LOGCAT, mbLogcat);
        }
    }

    public void setInputSystem(boolean bool) {
        if (mbInputSysMtd != bool) {
            mbInputSysMtd = bool;
            mConfig.setSharedPref(STR_INPUT_SYSTEM, mbInputSysMtd);
        }
    }

    public void setGpsStatus(boolean bool) {
        if (mbGpsStatus != bool) {
            mbGpsStatus = bool;
            mConfig.setSharedPref(STR_GPS_STATUS, mbGpsStatus);
        }
    }

    /**
     * Unlike the other setters this writes every time and accepts null, so passing null replaces
     * any stored path with null.
     */
    public void setCustomSdPath(String path) {
        mCustomSdPath = path;
        mConfig.setSharedPref(STR_CUSTOM_SDPATH, path);
    }

    public void setNationMap(boolean bool) {
        if (mbNationMap != bool) {
            mbNationMap = bool;
            mConfig.setSharedPref(STR_NATION_MAP, mbNationMap);
        }
    }

    public void setSoftUpdateTime(String value) {
        // Null is ignored, but an equal value is rewritten; initPreferences uses this to persist
        // the first-run date.
        if (value != null) {
            mSoftUpdateTime = value;
            mConfig.setSharedPref(STR_SOFT_UPDATE_TIME, mSoftUpdateTime);
        }
    }
}
