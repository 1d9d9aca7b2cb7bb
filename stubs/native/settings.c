/*
 * Stand-in for the maker's native map engine: its settings store. Each Set… keeps the value
 * in memory (for the life of the process) and the matching Get… returns it; …ToDefault and
 * ResetAllToDefault restore the defaults below, which the settings screens show. Also terrain
 * layers (the files in <root>/Gou/terrain), vehicle icons and the time zone list.
 */
#include <dirent.h>
#include "common.h"

#define NPOI 10	/* GetMapPoiShow length: the number of entries of R.array.poi_array */

static struct {
	int road, avoid, leading, simspeed, unit, match;
	int alarm_on, alarm_mode, alarm_sl;
	int detail, view, color, car, poi[NPOI], npoi;
	int lang, voice, zone, timefmt;
	int trk_rec, trk_unit, trk_mode;
	int dnmode, leadvmap;
} S;

static void nav_default(void) { S.road = 0; S.avoid = 0; S.leading = 1; S.simspeed = 1; }
static void sys_default(void) { S.unit = 0; S.match = 0; }
static void alarm_default(void) { S.alarm_on = 1; S.alarm_mode = 0x1f; S.alarm_sl = 60; }
static void lang_default(void) { S.lang = 0; S.voice = 0; }
static void time_default(void) { S.zone = 20; S.timefmt = 0; }
static void track_default(void) { S.trk_rec = 1; S.trk_unit = 2; S.trk_mode = 0; }

static void map_default(void)
{
	int i;
	S.detail = 1; S.view = 0; S.color = 0; S.car = 0;
	S.npoi = NPOI;
	for (i = 0; i < NPOI; i++)
		S.poi[i] = i < 5;
}

static void all_default(void)
{
	nav_default(); sys_default(); alarm_default(); lang_default();
	time_default(); track_default(); map_default();
	S.dnmode = 2; S.leadvmap = 1;
}

__attribute__((constructor)) static void settings_init(void)
{
	all_default();
}

int unit_metric(void) { return S.unit == 0; }
int setting_match(void) { return S.match; }
int setting_road(void) { return S.road; }
int setting_simspeed(void) { return S.simspeed; }
int setting_view(void) { return S.view; }
int setting_leadvmap(void) { return S.leadvmap; }
int setting_trackrec(void) { return S.trk_rec; }
int setting_alarm(int *limit) { *limit = S.alarm_sl; return S.alarm_on; }

/* Get/Set pairs on one field. */
#define GETSET(path, name, f) \
	J(jint, path, Get##name) { return S.f; } \
	J(void, path, Set##name, jint v) { S.f = v; }

GETSET(settings_SettingNavigateActivity, NaviAvoid, avoid)
GETSET(settings_SettingNavigateActivity, RoadNavi, road)
GETSET(settings_SettingNavigateActivity, NaviLeading, leading)
GETSET(settings_SettingNavigateActivity, SimulNaviSpeed, simspeed)
GETSET(settings_SettingNavigateActivity, AlarmFixmode, alarm_mode)
J(jint, settings_SettingNavigateActivity, GetUnit) { return S.unit; }
J(jint, settings_SettingNavigateActivity, SetNaviToDefault) { nav_default(); return 1; }

GETSET(settings_SettingSystemActivity, MatchMode, match)
GETSET(settings_SettingSystemActivity, Unit, unit)
J(jint, compass_CompassNavigateActivity, GetUnit) { return S.unit; }
J(jint, settings_SettingMainActivity, GetMatchMode) { return S.match; }
JS(jint, android_tools_TeltelioTools, GetMatchMode) { return S.match; }

/* 1 asks the caller to recalculate the route (navigating and the match mode changed). */
J(jint, settings_SettingSystemActivity, SetSystemToDefault)
{
	int old = S.match;
	sys_default();
	return g.naving && old != S.match ? 1 : 0;
}

J(jint, settings_SettingMainActivity, ResetAllToDefault)
{
	all_default();
	return g.naving ? 1 : 0;
}

GETSET(settings_SettingAlarmActivity, AlarmFixmode, alarm_mode)
GETSET(settings_SettingAlarmActivity, AlarmFixsl, alarm_sl)
J(jint, settings_SettingAlarmTypeActivity, GetAlarmFixmode) { return S.alarm_mode; }
J(jboolean, settings_SettingAlarmActivity, GetAlarmOnoff) { return S.alarm_on ? JNI_TRUE : JNI_FALSE; }
J(void, settings_SettingAlarmActivity, SetAlarmOnoff, jboolean v) { S.alarm_on = v; }
J(void, settings_SettingAlarmActivity, SetDefAlarm) { alarm_default(); }

GETSET(settings_SettingMapActivity, MapDetail, detail)
GETSET(settings_SettingMapActivity, MapView, view)
GETSET(settings_SettingMapActivity, MapColor, color)
GETSET(settings_SettingMapActivity, MapCar, car)
J(void, settings_SettingMapActivity, SetMapToDefault) { map_default(); }

J(jintArray, settings_SettingMapActivity, GetMapPoiShow)
{
	jintArray a = (*env)->NewIntArray(env, S.npoi);
	if (a)
		(*env)->SetIntArrayRegion(env, a, 0, S.npoi, (jint *)S.poi);
	return a;
}

J(void, settings_SettingMapActivity, SetMapPoiShow, jintArray a)
{
	int n;
	if (!a)
		return;
	n = (*env)->GetArrayLength(env, a);
	S.npoi = n < NPOI ? n : NPOI;
	(*env)->GetIntArrayRegion(env, a, 0, S.npoi, (jint *)S.poi);
}

GETSET(settings_SettingLanguageActivity, NativeLanguage, lang)
GETSET(settings_SettingLanguageActivity, VoiceSex, voice)
J(void, settings_SettingLanguageActivity, SetLanguageToDefault) { lang_default(); }

GETSET(settings_SettingTimeActivity, TimeZone, zone)
GETSET(settings_SettingTimeActivity, TimeFormat, timefmt)
J(void, settings_SettingTimeActivity, SetTimeToDefault) { time_default(); }

/* Whole-hour zones, GMT-12 .. GMT+13; index 20 (GMT+08:00) is the default. */
static jstring zone_list(JNIEnv *env)
{
	static const char *name[] = { "Dateline", "Samoa", "Hawaiian", "Alaskan", "Pacific",
		"Mountain", "Central", "Eastern", "Atlantic", "Brasilia", "Mid-Atlantic", "Azores", "Greenwich",
		"Central Europe", "Eastern Europe", "Moscow", "Arabian", "Pakistan", "Central Asia", "Bangkok", "Beijing", "Tokyo",
		"Sydney", "Solomon Islands", "New Zealand", "Tonga" };
	char b[2048] = "";
	int i;
	for (i = 0; i < 26; i++) {
		int h = i - 12;
		snprintf(b + strlen(b), sizeof b - strlen(b), "(GMT%c%02d:00) %s Standard Time#", h < 0 ? '-' : '+', h < 0 ? -h : h, name[i]);
	}
	return jstr(env, b);
}

J(jstring, settings_SettingTimeActivity, GetTimeZoneList) { return zone_list(env); }
J(jstring, settings_SettingZoneList, GetTimeZoneList) { return zone_list(env); }

GETSET(settings_SettingTrackActivity, TrackRecord, trk_rec)
GETSET(settings_SettingTrackActivity, RecordUnit, trk_unit)
GETSET(settings_SettingTrackActivity, TrackRecordMode, trk_mode)
J(void, settings_SettingTrackActivity, SetTrackToDefault) { track_default(); }

/* ---- navigation screen display settings ---- */
J(void, android_map_NavigateMapService, SetDisplayDnMode, jint m) { S.dnmode = m; }
J(jboolean, android_map_NavigateMapService, GetNaviLeadVMapOnoff) { return S.leadvmap ? JNI_TRUE : JNI_FALSE; }
J(void, android_map_NavigateMapService, SetNaviLeadVMapOnoff, jboolean v) { S.leadvmap = v; }
J(void, android_map_NavigateMapService, SetMapView, jint v) { S.view = v; }
J(jint, android_map_NavigateMapView, GetMapViewMode) { return S.view; }
J(jboolean, android_map_NavigateMapActivity, IsMap3DMode) { return S.view == 1 ? JNI_TRUE : JNI_FALSE; }

/* Day from 06:00 to 18:00 local time. */
J(jboolean, android_map_NavigateMapService, SetAutoDayNight, jint y, jint mo, jint d, jint h, jint mi, jint tz)
{
	return h >= 6 && h < 18 ? JNI_TRUE : JNI_FALSE;
}

J(void, settings_SettingDataAlarmActivity, ReLoadRichPOIFile) {}

/* ---- vehicle icons: one small PNG per row ---- */
J(void, settings_SettingVehicleListActivity, InitVehicle) {}
J(void, settings_SettingVehicleListActivity, UnInitVehicle) {}

J(jbyteArray, settings_SettingVehicleListActivity, GetVehicleInfo, jint row, jint kind)
{
	static const unsigned col[] = { 0xd02020, 0x2060d0, 0x20a040, 0xe0a000, 0x808080 };
	return make_png(env, col[(row < 0 ? -row : row) % 5]);
}

/* ---- terrain layers: files of <root>/Gou/terrain, sorted by name ---- */
static char ter[32][64];
static int nter, tershow[32];

static int cmpstr(const void *a, const void *b)
{
	return strcmp((const char *)a, (const char *)b);
}

static int terrain_scan(void)
{
	char d[640];
	DIR *dp;
	struct dirent *e;
	nter = 0;
	snprintf(d, sizeof d, "%s/Gou/terrain", g.sd);
	if (!(dp = opendir(d)))
		return 0;
	while ((e = readdir(dp)) && nter < 32) {
		char *dot;
		if (e->d_name[0] == '.')
			continue;
		snprintf(ter[nter], sizeof ter[0], "%s", e->d_name);
		if ((dot = strrchr(ter[nter], '.')))
			*dot = 0;
		nter++;
	}
	closedir(dp);
	qsort(ter, nter, sizeof ter[0], cmpstr);
	return nter;
}

static jstring terrain_name(JNIEnv *env, int i)
{
	return i >= 0 && i < nter ? jstr(env, ter[i]) : jstr(env, "");
}

static jboolean terrain_show(int i, int on)
{
	if (i < 0 || i >= nter)
		return JNI_FALSE;
	tershow[i] = on;
	return JNI_TRUE;
}

JS(jint, android_tools_TeltelioTools, GetTerrainCount) { return terrain_scan(); }
JS(jstring, android_tools_TeltelioTools, GetTerrainName, jint i) { return terrain_name(env, i); }
JS(jboolean, android_tools_TeltelioTools, SetTerrainShow, jint i, jboolean on) { return terrain_show(i, on); }
J(jint, settings_SettingContourActivity, GetTerrainCount) { return terrain_scan(); }
J(jstring, settings_SettingContourActivity, GetTerrainName, jint i) { return terrain_name(env, i); }
J(jboolean, settings_SettingContourActivity, SetTerrainShow, jint i, jboolean on) { return terrain_show(i, on); }
