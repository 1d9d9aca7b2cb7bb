/*
 * Stand-in for the maker's native map engine: tracks, track navigation and file conversion.
 * Positions fed through SaveTrackData are recorded (while recording is on) into temporary
 * track segments; SaveTempTrack turns them into a saved track. Saved tracks live in memory for
 * the life of the process. GPX is read and written for real (tracks and waypoints, WGS84
 * degrees; the stand-in applies no China offset). jpgToGpsJpg writes a JPEG with a GPS EXIF
 * block and GetJpgGps reads one back (null when the picture has none).
 */
#include <time.h>
#include <unistd.h>
#include "common.h"

typedef struct {
	char name[128];
	int visible, n, cap;
	long *x, *y;
} trk_t;

static trk_t trk[64], tmp[16];
static int ntrk, ntmp, recording = 1;
static long last_t;

static void pt_add(trk_t *t, long x, long y)
{
	if (t->n == t->cap) {
		int c = t->cap ? t->cap * 2 : 64;
		long *nx = realloc(t->x, c * sizeof *nx), *ny;
		if (!nx)
			return;
		t->x = nx;
		if (!(ny = realloc(t->y, c * sizeof *ny)))
			return;
		t->y = ny;
		t->cap = c;
	}
	t->x[t->n] = x;
	t->y[t->n] = y;
	t->n++;
}

static void trk_free(trk_t *t)
{
	free(t->x);
	free(t->y);
	memset(t, 0, sizeof *t);
}

static trk_t *trk_new(const char *name)
{
	trk_t *t;
	if (ntrk == 64)
		return NULL;
	t = &trk[ntrk++];
	memset(t, 0, sizeof *t);
	snprintf(t->name, sizeof t->name, "%s", name);
	t->visible = 1;
	return t;
}

static void trk_del(int i)
{
	trk_free(&trk[i]);
	memmove(&trk[i], &trk[i + 1], (ntrk - i - 1) * sizeof trk[0]);
	ntrk--;
	memset(&trk[ntrk], 0, sizeof trk[0]);
}

static int tmp_points(void)
{
	int i, n = 0;
	for (i = 0; i < ntmp; i++)
		n += tmp[i].n;
	return n;
}

static void tmp_clear(void)
{
	while (ntmp)
		trk_free(&tmp[--ntmp]);
}

/* Track id -1 (or bTmp) is all temporary segments as one track. */
static int get_pts(int id, int istmp, trk_t *out)
{
	int i, j;
	memset(out, 0, sizeof *out);
	if (istmp || id < 0) {
		for (i = 0; i < ntmp; i++)
			for (j = 0; j < tmp[i].n; j++)
				pt_add(out, tmp[i].x[j], tmp[i].y[j]);
		snprintf(out->name, sizeof out->name, "%s", ntmp ? tmp[0].name : "temp");
	} else if (id < ntrk) {
		for (j = 0; j < trk[id].n; j++)
			pt_add(out, trk[id].x[j], trk[id].y[j]);
		snprintf(out->name, sizeof out->name, "%s", trk[id].name);
	}
	return out->n;
}

/* ---- recording (degrees, m/s, time in ms) ---- */
J(void, android_map_NavigateMapService, SaveTrackData, jdouble lon, jdouble lat, jfloat sp, jdouble alt, jfloat ang, jlong t, jboolean flag)
{
	long x = (long)(lon * 1e5), y = (long)(lat * 1e5), now = (long)(t / 1000);
	trk_t *s = ntmp ? &tmp[ntmp - 1] : NULL;
	double d = s && s->n ? dist_m(s->x[s->n - 1], s->y[s->n - 1], x, y) : 0;
	tour_add(x, y, sp * 3.6, now);
	if (!recording || !setting_trackrec())
		return;
	if (!s || (last_t && now - last_t > 300)) {
		char name[64];
		time_t tt = now;
		struct tm tmv;
		if (ntmp == 16)
			return;
		localtime_r(&tt, &tmv);
		strftime(name, sizeof name, "%Y%m%d-%H%M%S", &tmv);
		s = &tmp[ntmp++];
		memset(s, 0, sizeof *s);
		snprintf(s->name, sizeof s->name, "%s", name);
	} else if (s->n && d < 5) {
		return;
	}
	last_t = now;
	pt_add(s, x, y);
}

J(void, android_map_NavigateMapService, SetTrackRecord, jboolean b) { recording = b; }

/* ---- temporary tracks ---- */
static jint tmp_count(void) { return ntmp; }
J(jint, tracks_TrackMainActivity, GetTempTrackCount) { return tmp_count(); }
J(jint, tracks_TrackSettingExActivity, GetTempTrackCount) { return tmp_count(); }
J(jint, tracks_TrackTempListActivity, GetTempTrackCount) { return tmp_count(); }
/* The map screen asks how many points the temporary track has (navigating it needs two). */
J(jint, android_map_ExploreMapActivity, GetTempTrackCount) { return tmp_points(); }
J(jboolean, tracks_ExportTrackListActivity, GetTempTrack) { return tmp_points() > 0 ? JNI_TRUE : JNI_FALSE; }
J(jstring, tracks_TrackTempListActivity, GetTempTrackName, jint i) { return jstr(env, i >= 0 && i < ntmp ? tmp[i].name : ""); }
J(void, tracks_TrackSettingExActivity, ClearTempTrack) { tmp_clear(); }
J(void, tracks_TrackTempListActivity, ClearTempTrack) { tmp_clear(); }

/* Saves all segments as one track; reports through dialogOk (1 no data, 2 too few points,
 * 3 saved, 4 failed). */
static jboolean save_tmp(JNIEnv *env, jobject thiz)
{
	trk_t all, *t;
	int code = ntmp == 0 ? 1 : tmp_points() < 2 ? 2 : 0;
	if (!code) {
		get_pts(-1, 1, &all);
		if ((t = trk_new(all.name))) {
			t->x = all.x; t->y = all.y; t->n = all.n; t->cap = all.cap;
			tmp_clear();
			code = 3;
		} else {
			trk_free(&all);
			code = 4;
		}
	}
	jcall(env, thiz, "dialogOk", "(I)V", (jint)code);
	return code == 3 ? JNI_TRUE : JNI_FALSE;
}

J(jboolean, tracks_TrackSettingExActivity, SaveTempTrack) { return save_tmp(env, thiz); }
J(jboolean, tracks_TrackTempListActivity, SaveTempTrack) { return save_tmp(env, thiz); }

/* ---- saved tracks ---- */
J(jint, tracks_TrackMainActivity, GetRecordCount) { return ntrk; }
J(jint, tracks_ExportTrackListActivity, GetRecordCount) { return ntrk; }
J(jstring, tracks_TrackMainActivity, GetRecordName, jint i) { return jstr(env, i >= 0 && i < ntrk ? trk[i].name : ""); }
J(jstring, tracks_ExportTrackListActivity, GetRecordName, jint i) { return jstr(env, i >= 0 && i < ntrk ? trk[i].name : ""); }

static void remove_all(void)
{
	while (ntrk)
		trk_del(ntrk - 1);
}

J(jboolean, tracks_TrackMainActivity, RemoveAllTrack) { remove_all(); return JNI_TRUE; }
J(void, tracks_ExportTrackListActivity, RemoveAllTrack) { remove_all(); }

J(jboolean, tracks_TrackSettingActivity, TrackRemove, jint i)
{
	if (i < 0 || i >= ntrk)
		return JNI_FALSE;
	trk_del(i);
	return JNI_TRUE;
}

J(jboolean, tracks_TrackSettingActivity, GetTrackVisible, jint i) { return i >= 0 && i < ntrk && trk[i].visible ? JNI_TRUE : JNI_FALSE; }

J(jboolean, tracks_TrackSettingActivity, SetTrackVisible, jint i, jboolean b)
{
	if (i < 0 || i >= ntrk)
		return JNI_FALSE;
	trk[i].visible = b;
	return JNI_TRUE;
}

/* 3 renamed, 4 failed, 5 name already taken. */
J(jint, tracks_TrackSettingActivity, TrackRename, jint i, jstring name)
{
	char n[128];
	int k;
	cstr(env, name, n, sizeof n);
	if (i < 0 || i >= ntrk || !n[0])
		return 4;
	for (k = 0; k < ntrk; k++)
		if (k != i && !strcmp(trk[k].name, n))
			return 5;
	snprintf(trk[i].name, sizeof trk[i].name, "%s", n);
	return 3;
}

/* A reversed copy of track i under a new name. */
J(jboolean, tracks_TrackSettingActivity, ReserveTrack, jint i, jstring name)
{
	char n[128];
	trk_t *t;
	int k;
	if (i < 0 || i >= ntrk || !(t = trk_new(cstr(env, name, n, sizeof n))))
		return JNI_FALSE;
	for (k = trk[i].n - 1; k >= 0; k--)
		pt_add(t, trk[i].x[k], trk[i].y[k]);
	return JNI_TRUE;
}

/* ---- tracks on the maps ---- */
J(jobject, android_map_ExploreMapView, GetTrackInfo, jint w, jint h, jboolean btrk, jint id, jboolean btmp, jint tmpid)
{
	trk_t t;
	jobject o = NULL;
	if ((btmp && get_pts(-1, 1, &t)) || (!btmp && btrk && get_pts(id, 0, &t)))
		o = fit_scale(env, t.x, t.y, t.n, w, h);
	else
		memset(&t, 0, sizeof t);
	trk_free(&t);
	return o;
}

J(void, android_map_ExploreMapView, SetTrackValue, jboolean btrk, jint id, jboolean btmp, jint tmpid) {}
J(void, android_map_ExploreMapView, ShowHideTrack, jboolean b) {}
J(void, android_map_NavigateMapActivity, ShowHideTrack, jboolean b) {}
J(void, android_map_NavigateMapView, NaviMapShowTrackTrack) {}
J(jboolean, android_map_ExploreMapActivity, DrawTrackNavi, jint id) { return id >= 0 && id < ntrk ? JNI_TRUE : JNI_FALSE; }
J(void, android_map_ExploreMapActivity, ClearTrackNavi) {}

/* ---- track navigation: the route follows the track (up to 64 of its points) ---- */
J(jboolean, android_map_NavigateMapService, BeginTrackNavi, jboolean btmp, jint id)
{
	long x[MAXRT], y[MAXRT];
	trk_t t;
	int i, n;
	if (get_pts(id, btmp, &t) < 2) {
		trk_free(&t);
		return JNI_FALSE;
	}
	n = t.n < MAXRT ? t.n : MAXRT;
	for (i = 0; i < n; i++) {
		int k = (int)((long)i * (t.n - 1) / (n - 1));
		x[i] = t.x[k];
		y[i] = t.y[k];
	}
	trk_free(&t);
	route_set(n, x, y, NULL);
	g.leg = 0;
	navi_start(env, 0, 0);
	g.tracknavi = 1;
	return JNI_TRUE;
}

static void stop_track(JNIEnv *env)
{
	if (g.tracknavi) {
		navi_stop(env);
		g.route = 0;
	}
}

#define STOP_TRACK(path) J(void, path, StopTrackNavi) { stop_track(env); }
STOP_TRACK(android_map_NavigateMapService)
STOP_TRACK(android_map_ExploreMapActivity)
STOP_TRACK(gowhere_DetailsActivity)
STOP_TRACK(gowhere_DetailsFavoriteActivity)
STOP_TRACK(gowhere_HomeActivity)
STOP_TRACK(gowhere_theme_ThemeMapShowImageActivity)
STOP_TRACK(picturenavi_PictureInfoActivity)
STOP_TRACK(routes_RoutesSelectListActivity)

J(jobject, android_map_NavigateMapService, GetTrackNaviInfo)
{
	double dev = 1e30;
	int i, k;
	if (!g.tracknavi || !g.route)
		return NULL;
	for (i = 0; i < g.rn; i++)
		dev = fmin(dev, dist_m(g.cx, g.cy, g.rx[i], g.ry[i]));
	k = g.leg < g.rn ? g.leg : g.rn - 1;
	return new_object(env, "com/teltelio/android/parcel/TrackNaviInfoParcel", "(IIIIFIFFI)V",
		(jint)(dev < 50), (jint)dev, (jint)route_left(), (jint)(route_left() / (40 / 3.6)),
		(jdouble)dist_m(g.cx, g.cy, g.rx[g.rn - 1], g.ry[g.rn - 1]),
		(jint)bearing(g.rx[0], g.ry[0], g.rx[g.rn - 1], g.ry[g.rn - 1]),
		(jdouble)bearing(g.cx, g.cy, g.rx[g.rn - 1], g.ry[g.rn - 1]),
		(jdouble)bearing(g.cx, g.cy, g.rx[k], g.ry[k]), (jint)dist_m(g.cx, g.cy, g.rx[k], g.ry[k]));
}

/* ---- GPX ---- */
static void xml_text(FILE *f, const char *s)
{
	for (; *s; s++)
		if (*s == '<') fputs("&lt;", f);
		else if (*s == '>') fputs("&gt;", f);
		else if (*s == '&') fputs("&amp;", f);
		else if (*s == '"') fputs("&quot;", f);
		else fputc(*s, f);
}

static FILE *gpx_open(const char *path)
{
	FILE *f = fopen(path, "w");
	if (f)
		fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		      "<gpx version=\"1.1\" creator=\"stand-in\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n", f);
	return f;
}

static int gpx_close(FILE *f)
{
	fputs("</gpx>\n", f);
	return fclose(f) == 0;
}

/* Writes <dir><name>_export.gpx; false when that file exists already. */
J(jboolean, tracks_ExportTrackListActivity, TrackToGpx, jint id, jstring dir)
{
	char d[512], path[800];
	trk_t t;
	FILE *f;
	int i;
	if (!get_pts(id, id < 0, &t)) {
		trk_free(&t);
		return JNI_FALSE;
	}
	cstr(env, dir, d, sizeof d);
	for (i = 0; t.name[i]; i++)
		if (t.name[i] == '/')
			t.name[i] = '_';
	snprintf(path, sizeof path, "%s%s%s_export.gpx", d, d[0] && d[strlen(d) - 1] != '/' ? "/" : "", t.name);
	if (access(path, F_OK) == 0 || !(f = gpx_open(path))) {
		trk_free(&t);
		return JNI_FALSE;
	}
	fputs("<trk><name>", f);
	xml_text(f, t.name);
	fputs("</name><trkseg>\n", f);
	for (i = 0; i < t.n; i++)
		fprintf(f, "<trkpt lat=\"%.5f\" lon=\"%.5f\"/>\n", t.y[i] / 1e5, t.x[i] / 1e5);
	fputs("</trkseg></trk>\n", f);
	trk_free(&t);
	return gpx_close(f) ? JNI_TRUE : JNI_FALSE;
}

static char *slurp(const char *path)
{
	FILE *f = fopen(path, "rb");
	char *b;
	long n;
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	fseek(f, 0, SEEK_SET);
	if (n < 0 || !(b = malloc(n + 1))) {
		fclose(f);
		return NULL;
	}
	n = (long)fread(b, 1, n, f);
	b[n] = 0;
	fclose(f);
	return b;
}

/* Value of attribute a in the tag starting at p. */
static int attr(const char *p, const char *a, double *v)
{
	const char *end = strchr(p, '>'), *q = p;
	int k = (int)strlen(a);
	while ((q = strstr(q, a)) && (!end || q < end)) {
		if ((q[-1] == ' ' || q[-1] == '\t' || q[-1] == '\n') && q[k] == '=' && (q[k + 1] == '"' || q[k + 1] == '\'')) {
			*v = atof(q + k + 2);
			return 1;
		}
		q += k;
	}
	return 0;
}

/* Text of the first <tag> before limit, unescaping the five XML entities. */
static void tag_text(const char *p, const char *limit, const char *tag, char *out, int n)
{
	char open[32];
	const char *s;
	int i = 0;
	out[0] = 0;
	snprintf(open, sizeof open, "<%s>", tag);
	if (!(s = strstr(p, open)) || (limit && s > limit))
		return;
	for (s += strlen(open); *s && *s != '<' && i < n - 1; s++) {
		static const char *ent[] = { "&lt;", "<", "&gt;", ">", "&amp;", "&", "&quot;", "\"", "&apos;", "'" };
		int e, hit = 0;
		for (e = 0; e < 10 && !hit; e += 2)
			if (!strncmp(s, ent[e], strlen(ent[e]))) {
				out[i++] = ent[e + 1][0];
				s += strlen(ent[e]) - 1;
				hit = 1;
			}
		if (!hit)
			out[i++] = *s;
	}
	out[i] = 0;
}

/* Adds a track from the <trkpt>/<rtept> points of a GPX file; false when a track of that name
 * exists already. */
J(jboolean, tracks_ImportTrackListActivity, GpxToTrack, jstring jpath, jstring jname, jboolean offset)
{
	char path[700], name[128], *b, *p;
	const char *base;
	trk_t t;
	double lat, lon;
	int i;
	memset(&t, 0, sizeof t);
	if (!(b = slurp(cstr(env, jpath, path, sizeof path))))
		return JNI_FALSE;
	for (p = b; (p = strstr(p, "pt ")); p++)
		if (p - b >= 4 && (!strncmp(p - 4, "<trk", 4) || !strncmp(p - 4, "<rte", 4)) && attr(p, "lat", &lat) && attr(p, "lon", &lon))
			pt_add(&t, (long)(lon * 1e5 + (lon < 0 ? -0.5 : 0.5)), (long)(lat * 1e5 + (lat < 0 ? -0.5 : 0.5)));
	cstr(env, jname, name, sizeof name);
	if (!name[0])
		tag_text(b, strstr(b, "<trkseg"), "name", name, sizeof name);
	if (!name[0]) {
		base = strrchr(path, '/');
		snprintf(name, sizeof name, "%s", base ? base + 1 : path);
		if (strrchr(name, '.'))
			*strrchr(name, '.') = 0;
	}
	free(b);
	for (i = 0; i < ntrk && strcmp(trk[i].name, name); i++)
		;
	if (t.n < 1 || ntrk == 64 || i < ntrk) {
		trk_free(&t);
		return JNI_FALSE;
	}
	trk[ntrk] = t;
	snprintf(trk[ntrk].name, sizeof trk[0].name, "%s", name);
	trk[ntrk++].visible = 1;
	return JNI_TRUE;
}

/* <wpt> points as WayPointParcels in map units (degrees*1e5 in doubles); null and
 * JniShowDialog(name, 5) when the file has none. */
J(jobject, point_ImportWayPointActivity, GpxToWayPoint, jstring jfile, jstring jpath, jboolean offset)
{
	char path[700], name[128], *b, *p;
	jobject list;
	jmethodID add;
	jclass c;
	double lat, lon;
	int n = 0;
	if (!(b = slurp(cstr(env, jpath, path, sizeof path))))
		return NULL;
	list = new_object(env, "java/util/ArrayList", "()V");
	if (!list) {
		free(b);
		return NULL;
	}
	c = (*env)->GetObjectClass(env, list);
	add = (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z");
	for (p = b; (p = strstr(p, "<wpt")); p++) {
		jobject w;
		if (!attr(p, "lat", &lat) || !attr(p, "lon", &lon))
			continue;
		tag_text(p, strstr(p, "</wpt>"), "name", name, sizeof name);
		w = new_wpt(env, (double)(long)(lon * 1e5 + (lon < 0 ? -0.5 : 0.5)), (double)(long)(lat * 1e5 + (lat < 0 ? -0.5 : 0.5)), name);
		(*env)->CallBooleanMethod(env, list, add, w);
		(*env)->DeleteLocalRef(env, w);
		if ((*env)->ExceptionCheck(env))
			break;
		n++;
	}
	free(b);
	if (!n) {
		jcall(env, thiz, "JniShowDialog", "(Ljava/lang/String;I)V", jfile, (jint)5);
		return NULL;
	}
	return list;
}

/* Writes the waypoints (map units in doubles) as <wpt>; 0 on success. */
J(jint, point_ExportWayPointActivity, WayPointToGpx, jobject list, jstring jfile)
{
	char path[700], name[128];
	jclass lc, wc = NULL;
	jmethodID size, get;
	jfieldID fx = NULL, fy = NULL, fn = NULL;
	FILE *f;
	int i, n;
	if (!list || !(f = gpx_open(cstr(env, jfile, path, sizeof path))))
		return -1;
	lc = (*env)->GetObjectClass(env, list);
	size = (*env)->GetMethodID(env, lc, "size", "()I");
	get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
	n = (*env)->CallIntMethod(env, list, size);
	for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
		jobject w = (*env)->CallObjectMethod(env, list, get, (jint)i);
		jstring s;
		if ((*env)->ExceptionCheck(env) || !w)
			continue;
		if (!wc) {
			wc = (*env)->GetObjectClass(env, w);
			fx = (*env)->GetFieldID(env, wc, "mCX", "D");
			fy = (*env)->GetFieldID(env, wc, "mCY", "D");
			fn = (*env)->GetFieldID(env, wc, "mName", "Ljava/lang/String;");
		}
		s = (*env)->GetObjectField(env, w, fn);
		cstr(env, s, name, sizeof name);
		fprintf(f, "<wpt lat=\"%.5f\" lon=\"%.5f\"><name>", (*env)->GetDoubleField(env, w, fy) / 1e5,
			(*env)->GetDoubleField(env, w, fx) / 1e5);
		xml_text(f, name);
		fputs("</name></wpt>\n", f);
		(*env)->DeleteLocalRef(env, w);
	}
	return gpx_close(f) ? 0 : -1;
}

/* ---- JPEG GPS EXIF ---- */
static void put16(unsigned char *p, unsigned v) { p[0] = v >> 8; p[1] = v; }
static void put32(unsigned char *p, unsigned long v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }

/* One IFD entry (big-endian TIFF). */
static void ent(unsigned char *p, unsigned tag, unsigned type, unsigned long cnt, unsigned long val)
{
	put16(p, tag);
	put16(p + 2, type);
	put32(p + 4, cnt);
	put32(p + 8, val);
}

static void rat3(unsigned char *p, double deg)
{
	double m = (deg - (int)deg) * 60;
	put32(p, (unsigned long)deg); put32(p + 4, 1);
	put32(p + 8, (unsigned long)m); put32(p + 12, 1);
	put32(p + 16, (unsigned long)((m - (int)m) * 60 * 1000 + 0.5)); put32(p + 20, 1000);
}

/* Copies src to out with an Exif APP1 (GPS latitude/longitude) after SOI, dropping any old
 * Exif APP1. A source that is not a JPEG is copied unchanged. */
J(jboolean, picturenavi_PictureInfoActivity, jpgToGpsJpg, jlong lon, jlong lat, jstring jsrc, jstring jout)
{
	char src[700], out[700];
	unsigned char *b, x[160];
	FILE *f;
	long n, i;
	double la = lat / 1e5, lo = lon / 1e5;
	if (!(f = fopen(cstr(env, jsrc, src, sizeof src), "rb")))
		return JNI_FALSE;
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	fseek(f, 0, SEEK_SET);
	if (n < 0 || !(b = malloc(n + 1))) {
		fclose(f);
		return JNI_FALSE;
	}
	n = (long)fread(b, 1, n, f);
	fclose(f);
	if (!(f = fopen(cstr(env, jout, out, sizeof out), "wb"))) {
		free(b);
		return JNI_FALSE;
	}
	if (n < 4 || b[0] != 0xff || b[1] != 0xd8) {
		fwrite(b, 1, n, f);
	} else {
		/* APP1: "Exif\0\0" + TIFF(MM) + IFD0{GPS pointer} + GPS IFD{1,2,3,4} + 2x3 rationals */
		memset(x, 0, sizeof x);
		memcpy(x, "\xff\xe1", 2);
		put16(x + 2, 2 + 6 + 8 + 18 + 54 + 48);
		memcpy(x + 4, "Exif\0\0MM\0\x2a\0\0\0\x08", 14);
		put16(x + 18, 1);
		ent(x + 20, 0x8825, 4, 1, 26);
		put32(x + 32, 0);
		put16(x + 36, 4);
		ent(x + 38, 1, 2, 2, 0);
		x[46] = la < 0 ? 'S' : 'N';
		ent(x + 50, 2, 5, 3, 80);
		ent(x + 62, 3, 2, 2, 0);
		x[70] = lo < 0 ? 'W' : 'E';
		ent(x + 74, 4, 5, 3, 104);
		put32(x + 86, 0);
		rat3(x + 90, fabs(la));
		rat3(x + 114, fabs(lo));
		fwrite(b, 1, 2, f);
		fwrite(x, 1, 138, f);
		for (i = 2; i + 4 <= n && b[i] == 0xff && b[i + 1] != 0xda;) {
			long len = (b[i + 2] << 8) | b[i + 3];
			if (!(b[i + 1] == 0xe1 && i + 10 <= n && !memcmp(b + i + 4, "Exif", 4)))
				fwrite(b + i, 1, len + 2 <= n - i ? len + 2 : n - i, f);
			i += len + 2;
		}
		if (i < n)
			fwrite(b + i, 1, n - i, f);
	}
	free(b);
	return fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}

static unsigned long rd(const unsigned char *p, int le, int k)
{
	return k == 2 ? (unsigned long)(le ? p[0] | p[1] << 8 : p[0] << 8 | p[1])
		      : (le ? p[0] | p[1] << 8 | p[2] << 16 | (unsigned long)p[3] << 24
			    : (unsigned long)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]);
}

/* Degrees from a TIFF entry of three RATIONALs at offset off. */
static double dms(const unsigned char *t, long tn, int le, unsigned long off)
{
	double v = 0, div = 1;
	int i;
	if (off + 24 > (unsigned long)tn)
		return 0;
	for (i = 0; i < 3; i++, div *= 60) {
		unsigned long den = rd(t + off + i * 8 + 4, le, 4);
		if (den)
			v += (double)rd(t + off + i * 8, le, 4) / den / div;
	}
	return v;
}

/* GPS position (degrees) of a JPEG's Exif block, or null. */
JS(jobject, android_tools_TeltelioTools, GetJpgGps, jstring jpath)
{
	char path[700];
	unsigned char *b;
	long n, i;
	jobject o = NULL;
	FILE *f = fopen(cstr(env, jpath, path, sizeof path), "rb");
	if (!f)
		return NULL;
	b = malloc(65536 + 4);
	n = b ? (long)fread(b, 1, 65536, f) : 0;
	fclose(f);
	for (i = 2; b && n > 4 && b[0] == 0xff && b[1] == 0xd8 && i + 4 <= n && b[i] == 0xff && b[i + 1] != 0xda;) {
		long len = (b[i + 2] << 8) | b[i + 3];
		if (b[i + 1] == 0xe1 && i + 18 <= n && !memcmp(b + i + 4, "Exif\0\0", 6)) {
			const unsigned char *t = b + i + 10;
			long tn = (len - 8 < n - i - 10) ? len - 8 : n - i - 10;
			int le = t[0] == 'I', k, cnt;
			unsigned long ifd = rd(t + 4, le, 4), gps = 0;
			double la = 0, lo = 0;
			char ns = 'N', ew = 'E';
			int have = 0;
			if (ifd + 2 > (unsigned long)tn)
				break;
			cnt = (int)rd(t + ifd, le, 2);
			for (k = 0; k < cnt && ifd + 2 + k * 12 + 12 <= (unsigned long)tn; k++)
				if (rd(t + ifd + 2 + k * 12, le, 2) == 0x8825)
					gps = rd(t + ifd + 2 + k * 12 + 8, le, 4);
			if (!gps || gps + 2 > (unsigned long)tn)
				break;
			cnt = (int)rd(t + gps, le, 2);
			for (k = 0; k < cnt && gps + 2 + k * 12 + 12 <= (unsigned long)tn; k++) {
				const unsigned char *e = t + gps + 2 + k * 12;
				unsigned tag = (unsigned)rd(e, le, 2);
				if (tag == 1) ns = (char)e[8];
				if (tag == 3) ew = (char)e[8];
				if (tag == 2) { la = dms(t, tn, le, rd(e + 8, le, 4)); have |= 1; }
				if (tag == 4) { lo = dms(t, tn, le, rd(e + 8, le, 4)); have |= 2; }
			}
			if (have == 3)
				o = new_wpt(env, ew == 'W' ? -lo : lo, ns == 'S' ? -la : la, "");
			break;
		}
		i += len + 2;
	}
	free(b);
	return o;
}
