/*
 * Stand-in for the maker's native map engine: unit and text helpers (distances, speeds, times,
 * directions) computed from their input, in the "value,unit" forms the Java code splits, and the
 * tour statistics kept from the positions the engine is fed.
 */
#include "common.h"

/* "value,unit": metres below 1 km (feet below 0.1 mi), else km (mi) with one decimal. */
void fmt_dist(double m, char *out, int n, int voice)
{
	if (m < 0)
		m = 0;
	if (unit_metric()) {
		if (m < 1000)
			snprintf(out, n, "%d,%s", (int)(m + 0.5), voice ? "米" : "m");
		else
			snprintf(out, n, "%.1f,%s", m / 1000, voice ? "公里" : "km");
	} else {
		double mi = m / 1609.344;
		if (mi < 0.1)
			snprintf(out, n, "%d,%s", (int)(m * 3.28084 + 0.5), voice ? "英尺" : "ft");
		else
			snprintf(out, n, "%.1f,%s", mi, voice ? "英里" : "mi");
	}
}

static jstring dist_unit(JNIEnv *env, double m)
{
	char b[64];
	fmt_dist(m, b, sizeof b, 0);
	return jstr(env, b);
}

/* "int,km/h" or "int,mi/h"; the input is km/h. */
static jstring speed_unit(JNIEnv *env, double kmh)
{
	char b[64];
	if (kmh < 0)
		kmh = 0;
	if (unit_metric())
		snprintf(b, sizeof b, "%d,km/h", (int)(kmh + 0.5));
	else
		snprintf(b, sizeof b, "%d,mi/h", (int)(kmh / 1.609344 + 0.5));
	return jstr(env, b);
}

JS(jstring, picturenavi_ThreadGpsTool, NumAddDistanceUnit, jfloat m) { return dist_unit(env, m); }
J(jstring, picturenavi_PictureListActivity, NumAddDistanceUnit, jfloat m) { return dist_unit(env, m); }
J(jstring, picturenavi_PrivatePictureListActivity, NumAddDistanceUnit, jfloat m) { return dist_unit(env, m); }
J(jstring, android_map_NavigateMapService, NumAddDistanceUnit, jfloat m) { return dist_unit(env, m); }
J(jstring, android_map_NavigateMapTipActivity, NumAddDistanceUnit, jfloat m) { return dist_unit(env, m); }
J(jstring, android_map_NavigateMapTurnView, NumAddDistanceUnit, jfloat m) { return dist_unit(env, m); }
J(jstring, android_map_TourRecordActivity, NumAddDistanceUnit, jfloat m) { return dist_unit(env, m); }
J(jstring, android_map_NavigateMapService, NumAddSpeedUnit, jfloat v) { return speed_unit(env, v); }
J(jstring, android_map_TourRecordActivity, NumAddSpeedUnit, jfloat v) { return speed_unit(env, v); }

/* For speech: the unit in words, "value,unit". */
J(jstring, android_map_NavigateMapService, NumAddDistanceUnitVoice, jfloat m)
{
	char b[64];
	fmt_dist(m, b, sizeof b, 1);
	return jstr(env, b);
}

/* Distance to the next turn, rounded to 10 m below 1 km. */
J(jstring, android_map_NavigateMapService, GetNavBrakeDisInfo, jfloat m)
{
	return dist_unit(env, m < 1000 ? 10 * (int)((m + 5) / 10) : m);
}

/* Route details: "12.3km" / "850m" and "1h 05min" / "12min" (input in seconds). */
J(jstring, routes_RoutesDetailsActivity, GetDistanceUnit, jfloat m)
{
	char b[64], *c;
	fmt_dist(m, b, sizeof b, 0);
	if ((c = strchr(b, ',')))
		memmove(c, c + 1, strlen(c));
	return jstr(env, b);
}

J(jstring, routes_RoutesDetailsActivity, GetHourUnit, jlong t)
{
	char b[64];
	long m = (t < 0 ? 0 : t + 30) / 60;
	if (m >= 60)
		snprintf(b, sizeof b, "%ldh %02ldmin", m / 60, m % 60);
	else
		snprintf(b, sizeof b, "%ldmin", m);
	return jstr(env, b);
}

/* Direction from the current position to (x,y), e.g. "NE 45°". */
JS(jstring, android_tools_TeltelioTools, GetDirAngle, jlong x, jlong y)
{
	static const char *dir[] = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
	char b[32];
	int a = (int)(bearing(g.cx, g.cy, x, y) + 0.5) % 360;
	snprintf(b, sizeof b, "%s %d°", dir[((a + 22) % 360) / 45], a);
	return jstr(env, b);
}

/* Metres between two points given in degrees (lon1, lat1, lon2, lat2). */
J(jfloat, android_map_NavigateMapService, CalcDist, jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
	return (jfloat)dist_m((long)(x1 * 1e5), (long)(y1 * 1e5), (long)(x2 * 1e5), (long)(y2 * 1e5));
}

/* The stand-in applies no offset to GPS positions: the point comes back as given (degrees). */
JS(jobject, android_tools_TeltelioTools, EncryptGPSPos, jdouble x, jdouble y)
{
	return new_wpt(env, x, y, "");
}

/* ---- tour statistics, fed by tour_add() for each position ---- */
static struct {
	double journey, maxspeed, speed;
	long total, run, stop, last, x, y;
} T;

/* x,y in map units; the distance counts from the previous position since the last reset */
void tour_add(long x, long y, double kmh, long now)
{
	long dt = T.last && now > T.last ? now - T.last : 0;
	if (dt > 60)
		dt = 0;
	T.journey += T.last ? dist_m(T.x, T.y, x, y) : 0;
	T.x = x;
	T.y = y;
	T.last = now;
	T.speed = kmh;
	if (kmh > T.maxspeed)
		T.maxspeed = kmh;
	T.total += dt;
	if (kmh > 1)
		T.run += dt;
	else
		T.stop += dt;
}

J(jfloat, android_map_TourRecordActivity, GetCurrentSpeed) { return (jfloat)T.speed; }
J(jfloat, android_map_TourRecordActivity, GetJourney) { return (jfloat)T.journey; }
J(jfloat, android_map_TourRecordActivity, GetMaxSpeed) { return (jfloat)T.maxspeed; }
J(jfloat, android_map_TourRecordActivity, GetAveSpeed) { return T.run ? (jfloat)(T.journey / T.run * 3.6) : 0; }
J(jfloat, android_map_TourRecordActivity, GetTotalAveSpeed) { return T.total ? (jfloat)(T.journey / T.total * 3.6) : 0; }
J(jint, android_map_TourRecordActivity, GetTotalTime) { return (jint)T.total; }
J(jint, android_map_TourRecordActivity, GetRunTime) { return (jint)T.run; }
J(jint, android_map_TourRecordActivity, GetStopTime) { return (jint)T.stop; }
J(void, android_map_TourRecordActivity, ResetStatData) { memset(&T, 0, sizeof T); }
J(void, android_map_TourRecordActivity, SetNaviMapUIHandler) { keep_ref(env, &g_ui, thiz); }
