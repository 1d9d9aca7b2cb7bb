/*
 * Stand-in for the maker's native map engine: the map renderer. Each map window (explore, club
 * user map, turn map, navigation map, junction view) keeps its own size, centre and scale and
 * gets plain frames of w*h*4 bytes (A,R,G,B per pixel: a background whose shade follows scale
 * and centre, with a red cross at the centre). Taps and drags move the centre and the cursor
 * using a metres-per-pixel figure for the scale level (1 = most detailed).
 */
#include "common.h"

typedef struct {
	int w, h, scale;
	long cx, cy;
	float lx, ly;		/* last touch */
} view_t;

static view_t vexp = { 320, 470, 6, DEF_LON, DEF_LAT, 0, 0 };
static view_t vusr = { 320, 470, 6, DEF_LON, DEF_LAT, 0, 0 };
static view_t vturn = { 320, 470, 6, DEF_LON, DEF_LAT, 0, 0 };
static view_t vnav = { 320, 470, 6, DEF_LON, DEF_LAT, 0, 0 };
static int exp_w = 320, exp_h = 235;
static int touched;

static double mpp(int scale)
{
	return 0.3 * pow(2, (scale < 1 ? 1 : scale) - 1);
}

static int clamp(int s, int lo, int hi)
{
	return s < lo ? lo : s > hi ? hi : s;
}

/* Screen point to map units. */
static void px2map(const view_t *v, float x, float y, long *mx, long *my)
{
	double m = mpp(v->scale), lat = v->cy / 1e5 * M_PI / 180;
	*my = v->cy - (long)((y - v->h / 2.0) * m / 111320.0 * 1e5);
	*mx = v->cx + (long)((x - v->w / 2.0) * m / (111320.0 * cos(lat)) * 1e5);
}

static void slide(view_t *v, float x, float y)
{
	long nx, ny;
	px2map(v, v->w / 2.0f - (x - v->lx), v->h / 2.0f - (y - v->ly), &nx, &ny);
	v->cx = nx;
	v->cy = ny;
	v->lx = x;
	v->ly = y;
}

static jbyteArray frame(JNIEnv *env, view_t *v, unsigned rgb)
{
	return make_frame(env, v->w, v->h, v->scale, v->cx, v->cy, rgb);
}

static void init(view_t *v, int w, int h, int scale, long x, long y)
{
	v->w = w;
	v->h = h;
	if (scale > 0)
		v->scale = scale;
	if (x || y) {
		v->cx = x;
		v->cy = y;
	}
}

/* ---- explore map (ExploreMapView): ZoomIn raises the scale level, ZoomOut lowers it ---- */
J(void, android_map_ExploreMapView, SetNaviMapUIHandler) { keep_ref(env, &g_ui, thiz); }

J(jbyteArray, android_map_ExploreMapView, InitDrawMap, jint w, jint h, jint scale, jlong x, jlong y)
{
	init(&vexp, w, h, scale, x, y);
	touched = 0;
	return frame(env, &vexp, 0xe8e4d8);
}

J(jbyteArray, android_map_ExploreMapView, GetBrowMap, jboolean draw) { return frame(env, &vexp, 0xe8e4d8); }

/* While navigating the explore map follows the car. */
J(jbyteArray, android_map_ExploreMapView, GetNaviMap)
{
	if (g.naving) {
		vexp.cx = g.cx;
		vexp.cy = g.cy;
	}
	return frame(env, &vexp, 0xe8e4d8);
}

/* The new frame goes to JniRefreshMap (the return value is not used by the caller). */
J(jbyteArray, android_map_ExploreMapView, ReDrawMap, jint scale, jlong x, jlong y)
{
	jbyteArray f;
	init(&vexp, vexp.w, vexp.h, scale, x, y);
	f = frame(env, &vexp, 0xe8e4d8);
	jcall(env, thiz, "JniRefreshMap", "([B)V", f);
	return f;
}

J(jbyteArray, android_map_ExploreMapView, SlideBrowMap, jfloat x, jfloat y)
{
	slide(&vexp, x, y);
	return frame(env, &vexp, 0xe8e4d8);
}

J(void, android_map_ExploreMapView, ButtonDown, jfloat x, jfloat y) { vexp.lx = x; vexp.ly = y; }

J(void, android_map_ExploreMapView, ButtonUp, jfloat x, jfloat y)
{
	px2map(&vexp, x, y, &g.curx, &g.cury);
	touched = 1;
}

J(jboolean, android_map_ExploreMapView, ZoomIn, jfloat x, jfloat y, jint s) { vexp.scale = clamp(s + 1, 1, 24); return JNI_TRUE; }
J(jboolean, android_map_ExploreMapView, ZoomOut, jfloat x, jfloat y, jint s) { vexp.scale = clamp(s - 1, 1, 24); return JNI_TRUE; }

static int steps(float f)
{
	int n = (int)(fabs(log(f > 0 ? f : 1) / log(2)) + 0.5);
	return n < 1 ? 1 : n;
}

J(jboolean, android_map_ExploreMapView, MultiPointZoomIn, jint x, jint y, jfloat f) { vexp.scale = clamp(vexp.scale + steps(f), 1, 23); return JNI_TRUE; }
J(jboolean, android_map_ExploreMapView, MultiPointZoomOut, jint x, jint y, jfloat f) { vexp.scale = clamp(vexp.scale - steps(f), 1, 23); return JNI_TRUE; }
J(jint, android_map_ExploreMapView, GetCurScale) { return vexp.scale; }
J(jint, android_map_ExploreMapView, GetScaleCount) { return 23; }
J(jint, android_map_ExploreMapView, GetCurNaviScale) { return vnav.scale; }
J(void, android_map_ExploreMapView, FreeDrawMap) {}
J(void, android_map_ExploreMapView, ShowHideCompassSacle, jboolean b) {}
J(void, android_map_ExploreMapView, AddFocusPOI, jlong id, jstring name) {}

/* "x,y" of the point, or "name[;name2…],x,y" when POIs lie within 20 pixels of it. */
static jstring pos_info(JNIEnv *env, int tap)
{
	char b[512] = "", xy[64];
	long x = tap && touched && g.curx ? g.curx : g.cx, y = tap && touched && g.curx ? g.cury : g.cy;
	int i;
	places_load();
	for (i = 0; i < g_nplace; i++) {
		place_t *p = &g_place[i];
		if (p->kind == 'O' && dist_m(x, y, p->x, p->y) <= 20 * mpp(vexp.scale) && strlen(b) + strlen(p->name) < 400)
			snprintf(b + strlen(b), sizeof b - strlen(b), "%s%s", b[0] ? ";" : "", p->name);
	}
	snprintf(xy, sizeof xy, "%s%ld,%ld", b[0] ? "," : "", x, y);
	strcat(b, xy);
	return jstr(env, b);
}

J(jstring, android_map_ExploreMapActivity, GetCurrentPosInfo, jboolean tap, jstring dest) { return pos_info(env, tap); }
J(jstring, gowhere_HomeSettingActivity, GetCurrentPosInfo, jboolean tap, jstring dest) { return pos_info(env, tap); }

/* Explore map centred on a position found without the engine's GPS feed. */
J(void, android_map_ExploreMapActivity, SetToCurrentPos, jint x, jint y)
{
	g.cx = x;
	g.cy = y;
}

/* ---- club user map (UserLocationMapView): ZoomIn lowers the scale level ---- */
typedef struct {
	long id, x, y;
	char name[64];
} upt_t;
static upt_t upt[64];
static int nupt, usel = -1;

J(void, myclub_UserLocationMapView, SetNaviMapUIHandler) { keep_ref(env, &g_ui, thiz); }

J(void, myclub_UserLocationMapView, InitMapView, jint w, jint h)
{
	init(&vusr, w, h, 6, nupt ? upt[0].x : g.cx, nupt ? upt[0].y : g.cy);
}

J(void, myclub_UserLocationMapView, UninitMapView) { nupt = 0; usel = -1; }
J(void, myclub_UserLocationMapView, ClearHistory) { usel = -1; }
J(void, myclub_UserLocationMapView, DrawMapForNavi) {}
J(jbyteArray, myclub_UserLocationMapView, GetDrawMap) { return frame(env, &vusr, 0xdce8d0); }
J(jint, myclub_UserLocationMapView, GetCurScale) { return vusr.scale; }
J(void, myclub_UserLocationMapView, ZoomIn, jint s) { vusr.scale = clamp(s - 1, 1, 23); }
J(void, myclub_UserLocationMapView, ZoomOut, jint s) { vusr.scale = clamp(s + 1, 1, 23); }
J(jboolean, myclub_UserLocationMapView, IsCalculating) { return g.calculating ? JNI_TRUE : JNI_FALSE; }
J(void, myclub_UserLocationMapView, ButtonDown, jfloat x, jfloat y) { vusr.lx = x; vusr.ly = y; }

J(jbyteArray, myclub_UserLocationMapView, SlideBrowMap, jfloat x, jfloat y)
{
	slide(&vusr, x, y);
	return frame(env, &vusr, 0xdce8d0);
}

static void add_user(long id, long x, long y, const char *name)
{
	int i;
	for (i = 0; i < nupt && upt[i].id != id; i++)
		;
	if (i == 64)
		return;
	if (i == nupt)
		nupt++;
	upt[i].id = id;
	upt[i].x = x;
	upt[i].y = y;
	snprintf(upt[i].name, sizeof upt[i].name, "%s", name);
}

J(void, myclub_UserLocationMapView, AddUserPointData, jlong id, jlong x, jlong y, jstring name)
{
	char n[64];
	add_user(id, x, y, cstr(env, name, n, sizeof n));
}

J(void, myclub_UserLocationMapView, AddPointData, jlong x, jlong y, jstring name)
{
	char n[64];
	add_user(-1 - nupt, x, y, cstr(env, name, n, sizeof n));
}

/* A tap within 30 pixels of a user point selects it and shows its buttons. */
J(void, myclub_UserLocationMapView, ButtonUp, jfloat x, jfloat y)
{
	long mx, my;
	int i;
	if (fabs(x - vusr.lx) > 10 || fabs(y - vusr.ly) > 10)
		return;
	px2map(&vusr, x, y, &mx, &my);
	for (i = 0; i < nupt; i++)
		if (dist_m(mx, my, upt[i].x, upt[i].y) <= 30 * mpp(vusr.scale)) {
			usel = i;
			jcall(env, thiz, "JniShowContextView", "(I)V", (jint)upt[i].id);
			return;
		}
}

J(jobject, myclub_UserLocationMapView, GetDestInfo)
{
	if (usel < 0 || usel >= nupt)
		return NULL;
	return new_wpt(env, upt[usel].x / 1e5, upt[usel].y / 1e5, upt[usel].name);
}

/* ---- turn map (NavigateMapTurnView): ZoomIn raises the scale level ---- */
J(void, android_map_NavigateMapTurnView, SetNaviMapUIHandler) { keep_ref(env, &g_ui, thiz); }

J(void, android_map_NavigateMapTurnView, InitTurnMap, jint w, jint h, jlong x, jlong y, jint hh, jint a, jint scale)
{
	init(&vturn, w, h, scale, x, y);
}

J(jbyteArray, android_map_NavigateMapTurnView, GetTurnMap, jlong x, jlong y, jint hh, jint a, jint scale)
{
	init(&vturn, vturn.w, vturn.h, scale, x, y);
	return frame(env, &vturn, 0xd8e0ec);
}

J(jboolean, android_map_NavigateMapTurnView, ZoomIn, jfloat x, jfloat y, jint s) { vturn.scale = clamp(s + 1, 2, 22); return JNI_TRUE; }
J(jboolean, android_map_NavigateMapTurnView, ZoomOut, jfloat x, jfloat y, jint s) { vturn.scale = clamp(s - 1, 2, 22); return JNI_TRUE; }
J(jint, android_map_NavigateMapTurnView, GetCurScale) { return vturn.scale; }
J(jint, android_map_NavigateMapTurnView, GetScaleCount) { return 22; }
J(void, android_map_NavigateMapTurnView, FreeDrawMap) {}
J(void, android_map_NavigateMapTurnView, HideRouteOnMap) {}
J(void, android_map_NavigateMapTurnView, SetbFixMode, jboolean b) {}
J(void, android_map_NavigateMapTipActivity, SetNaviMapUIHandler) { keep_ref(env, &g_ui, thiz); }

/* ---- navigation map (NavigateMapService): follows the car; ZoomIn lowers the scale level ---- */
jbyteArray navi_frame(JNIEnv *env)
{
	vnav.cx = g.cx;
	vnav.cy = g.cy;
	return frame(env, &vnav, g.naving ? 0xf0ecd8 : 0xe8e4d8);
}

J(jbyteArray, android_map_NavigateMapService, InitNaviMap, jint w, jint h, jint scale, jlong x, jlong y)
{
	init(&vnav, w, h, scale, 0, 0);
	if ((x || y) && !g.naving) {
		g.cx = x;
		g.cy = y;
	}
	return navi_frame(env);
}

J(jbyteArray, android_map_NavigateMapService, DrawNaviMap) { return navi_frame(env); }
J(jbyteArray, android_map_NavigateMapService, DrawMapForNaving) { return navi_frame(env); }

/* Junction view, only near a turn while navigating. */
J(jbyteArray, android_map_NavigateMapService, GetExpandMap, jint w, jint h)
{
	exp_w = w;
	exp_h = h;
	if (!g.naving || !g.route)
		return NULL;
	return make_frame(env, exp_w, exp_h, 2, g.cx, g.cy, 0xc8d8f0);
}

J(void, android_map_NavigateMapService, FreeExpandMap) {}
J(void, android_map_NavigateMapService, StopDrawMap) {}
J(void, android_map_NavigateMapService, SetReDrawAll) {}
J(void, android_map_NavigateMapService, SetViewDir) {}
J(void, android_map_NavigateMapService, SetScale, jint s) { vnav.scale = clamp(s, 1, 23); }
J(jint, android_map_NavigateMapService, GetCurSLevel) { return vnav.scale; }
J(jint, android_map_NavigateMapService, GetScaleCount) { return 23; }
J(jboolean, android_map_NavigateMapService, ZoomIn, jfloat x, jfloat y, jint s) { vnav.scale = clamp(s - 1, 1, 23); return JNI_TRUE; }
J(jboolean, android_map_NavigateMapService, ZoomOut, jfloat x, jfloat y, jint s) { vnav.scale = clamp(s + 1, 1, 23); return JNI_TRUE; }
J(void, android_map_NavigateMapService, SetNaviMapUIHandler) { keep_ref(env, &g_ui, thiz); }

/* Centre and scale level that show all the points in a w*h window. */
jobject fit_scale(JNIEnv *env, const long *x, const long *y, int n, int w, int h)
{
	long x0, x1, y0, y1;
	int i, s;
	double span;
	if (n <= 0)
		return NULL;
	x0 = x1 = x[0];
	y0 = y1 = y[0];
	for (i = 1; i < n; i++) {
		if (x[i] < x0) x0 = x[i];
		if (x[i] > x1) x1 = x[i];
		if (y[i] < y0) y0 = y[i];
		if (y[i] > y1) y1 = y[i];
	}
	span = fmax(dist_m(x0, y0, x1, y0) / (w > 0 ? w : 1), dist_m(x0, y0, x0, y1) / (h > 0 ? h : 1)) * 1.2;
	for (s = 1; s < 23 && mpp(s) < span; s++)
		;
	return new_llscale(env, s, (x0 + x1) / 2, (y0 + y1) / 2);
}

J(jobject, android_map_ExploreMapView, GetTipListInfo, jint w, jint h)
{
	return g.route ? fit_scale(env, g.rx, g.ry, g.rn, w, h) : NULL;
}
