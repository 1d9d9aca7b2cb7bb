/*
 * Stand-in for the maker's native map engine (renderer, router, search over map data), which
 * is not available. Shared declarations for the C files in this folder: JNI name macros,
 * the engine state kept in memory, the place list used by search, and small helpers.
 * The same sources are built into each of libminisun/libNavi/libsde/libhwrecong/libpinyin.so.
 */
#ifndef STANDIN_COMMON_H
#define STANDIN_COMMON_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

/* Names and paths are cut to their buffers on purpose. */
#pragma GCC diagnostic ignored "-Wformat-truncation"

/* JNI entry points: J for instance natives (get jobject), JS for static natives (get jclass).
 * path is the package-and-class part after com.teltelio, with '_' for '.'. */
#define J(ret, path, name, ...) \
	JNIEXPORT ret JNICALL Java_com_teltelio_##path##_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define JS(ret, path, name, ...) \
	JNIEXPORT ret JNICALL Java_com_teltelio_##path##_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

#define DEF_LON 11649932L
#define DEF_LAT 3997504L
#define MAXPLACE 256

/* One row of places.tsv. kind: P province, C city, K POI category, O POI (R: a road row made by
 * search). Coordinates in degrees*1e5. */
typedef struct {
	char kind;
	long id, parent, x, y;
	char name[64], spell[32], cat[32], road[64], addr[96], phone[32];
} place_t;

extern place_t g_place[MAXPLACE];
extern int g_nplace;
void places_load(void);
place_t *place_by_id(long id);
long city_of_pt(long x, long y);

/* Engine state (map units = degrees*1e5). */
#define MAXRT 64
typedef struct {
	char sd[512];
	int nation;
	long cx, cy;			/* current (GPS or simulated) position */
	long curx, cury;		/* map cursor (last tap), 0 when none */
	double speed, dir;		/* km/h, degrees */
	long dx, dy;			/* destination, and the one SetDestPos gave last */
	char dname[64];
	long px, py;
	char pname[64];
	int has_dest, has_pending;
	long vx[16], vy[16];		/* via points */
	char vname[16][64];
	int nvia;
	long rx[MAXRT], ry[MAXRT];	/* the route: start, vias, destination */
	char rname[MAXRT][64];
	int rn, leg, route;		/* point count, index of the next point, route valid */
	int naving, simul, moving, circle, compass, calculating, calover, tracknavi;
} engine_t;
extern engine_t g;

/* Strings and objects. */
jstring jstr(JNIEnv *env, const char *s);
char *cstr(JNIEnv *env, jstring js, char *buf, int n);
jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...);
jobject new_poi(JNIEnv *env, const place_t *p, const char *match);
jobject new_poi_raw(JNIEnv *env, long id, long city, long x, long y, const char *name, const char *addr);
jobject new_wpt(JNIEnv *env, double x, double y, const char *name);
jobject new_llscale(JNIEnv *env, int scale, long x, long y);

/* Geometry on map units. */
double dist_m(long x1, long y1, long x2, long y2);
double bearing(long x1, long y1, long x2, long y2);

/* Frames: w*h*4 bytes, each pixel A,R,G,B. */
jbyteArray make_frame(JNIEnv *env, int w, int h, int scale, long cx, long cy, unsigned rgb);
jbyteArray make_png(JNIEnv *env, unsigned rgb);

/* Calls a Java void method on obj if it exists; clears any exception it throws. */
void jcall(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
int jhas(JNIEnv *env, jobject obj, const char *name, const char *sig);
/* Keeps a global ref of obj in *slot (releasing the old one). */
void keep_ref(JNIEnv *env, jobject *slot, jobject obj);
extern jobject g_ui, g_navi;	/* SetNaviMapUIHandler target, NavigateMapService */

/* Settings shared with navigation and text helpers. */
int unit_metric(void);
int setting_match(void);
int setting_road(void);
int setting_simspeed(void);
int setting_view(void);
int setting_leadvmap(void);
int setting_alarm(int *limit);
int setting_trackrec(void);
void fmt_dist(double m, char *out, int n, int voice);

void tour_add(long x, long y, double kmh, long now);

/* Navigation (navi.c). */
double route_left(void);
double route_len(void);
jobject fit_scale(JNIEnv *env, const long *x, const long *y, int n, int w, int h);
void route_set(int n, const long *x, const long *y, char names[][64]);
void navi_start(JNIEnv *env, int simul, int moving);
void navi_stop(JNIEnv *env);
void navi_calc(JNIEnv *env, jobject thiz);
void query_reset(JNIEnv *env);
const char *road_near(long x, long y, double maxm);
/* Map views (map.c). */
jbyteArray navi_frame(JNIEnv *env);
#endif
