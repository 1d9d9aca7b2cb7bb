/*
 * Stand-in for the maker's native map engine: the router and guidance. A route is a straight
 * line from the position to the destination through the via points; distances, bearings,
 * times and turn directions are computed from the coordinates. Road names come from the POIs
 * of places.tsv near a point.
 *
 * Callbacks: CalculateRoute calls JniRouteCalStart and JniRouteCalEnd on the calling object
 * before it returns. A moving simulation runs a native ticker thread (attached as a daemon)
 * that only calls NavigateMapService.JniUpdataData(1) once a second; the service posts that to
 * its Handler, and UpdataData, on the Handler's thread, moves the car by one second, calls
 * JniTtsVoice, JniAlarmPoint and showTipOk as needed, then JniUserRefresh on the service and on
 * the registered UI target. UserBrowRefresh calls JniUserRefresh on the registered UI target.
 * GetRoadWay answers through JniResultRoadWay before it returns.
 */
#include <pthread.h>
#include <unistd.h>
#include "common.h"

static char nm_start[64] = "起点", nm_mid[64] = "途经点", nm_end[64] = "终点";
static int rdmode[2] = { 4, 4 }, figmode = -1, said = -1, alarm_shown;
static JavaVM *vm;
static pthread_t th;
static volatile int th_run;
static jobject th_target;

/* ---- geometry of the route ---- */
double route_len(void)
{
	double d = 0;
	int i;
	for (i = 1; i < g.rn; i++)
		d += dist_m(g.rx[i - 1], g.ry[i - 1], g.rx[i], g.ry[i]);
	return d;
}

/* Metres from the position to point k along the route. */
static double left_to(int k)
{
	double d;
	int i;
	if (!g.route || g.leg >= g.rn)
		return 0;
	d = dist_m(g.cx, g.cy, g.rx[g.leg], g.ry[g.leg]);
	for (i = g.leg + 1; i <= k && i < g.rn; i++)
		d += dist_m(g.rx[i - 1], g.ry[i - 1], g.rx[i], g.ry[i]);
	return d;
}

double route_left(void)
{
	return left_to(g.rn - 1);
}

void route_set(int n, const long *x, const long *y, char names[][64])
{
	int i;
	g.rn = n > MAXRT ? MAXRT : n;
	for (i = 0; i < g.rn; i++) {
		g.rx[i] = x[i];
		g.ry[i] = y[i];
		snprintf(g.rname[i], sizeof g.rname[i], "%s", names ? names[i] : "");
	}
	g.leg = g.rn > 1 ? 1 : 0;
	g.route = g.rn > 1;
	said = -1;
}

const char *road_near(long x, long y, double maxm)
{
	const char *r = "";
	double best = maxm;
	int i;
	places_load();
	for (i = 0; i < g_nplace; i++)
		if (g_place[i].kind == 'O' && g_place[i].road[0]) {
			double d = dist_m(x, y, g_place[i].x, g_place[i].y);
			if (d < best) {
				best = d;
				r = g_place[i].road;
			}
		}
	return r;
}

static double kmh(void)
{
	static const int sp[] = { 20, 40, 60, 80, 100, 120 };
	int i = setting_simspeed();
	if (g.simul)
		return sp[i >= 0 && i < 6 ? i : 1];
	return g.speed > 1 ? g.speed : 40;
}

/* Turn at route point k: 0 straight, 1/2/3 slight/normal/sharp right, 4 U-turn,
 * 5/6/7 sharp/normal/slight left, 8 via point, 9 destination. */
static int turn_dir(int k)
{
	double d;
	if (k >= g.rn - 1)
		return 9;
	if (k <= 0)
		return 0;
	d = bearing(g.rx[k], g.ry[k], g.rx[k + 1], g.ry[k + 1]) - bearing(g.rx[k - 1], g.ry[k - 1], g.rx[k], g.ry[k]);
	while (d > 180) d -= 360;
	while (d < -180) d += 360;
	if (fabs(d) < 20) return 0;
	if (fabs(d) > 170) return 4;
	if (d > 0) return d < 60 ? 1 : d < 120 ? 2 : 3;
	return d > -60 ? 7 : d > -120 ? 6 : 5;
}

static const char *turn_word(int dir)
{
	static const char *w[] = { "直行", "稍向右转", "右转", "向右急转", "掉头", "向左急转", "左转", "稍向左转", "经过途经点", "到达目的地" };
	return w[dir];
}

static void turn_tip(int k, char *b, int n)
{
	const char *r = road_near(g.rx[k], g.ry[k], 1000);
	int d = turn_dir(k);
	if (d == 9)
		snprintf(b, n, "%s%s", turn_word(d), g.rname[k]);
	else
		snprintf(b, n, "%s进入%s", turn_word(d), r[0] ? r : g.rname[k]);
}

/* ---- simulation ticker ---- */
static void *ticker(void *arg)
{
	JNIEnv *env;
	int i;
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	while (th_run) {
		for (i = 0; i < 10 && th_run; i++)
			usleep(100000);
		if (th_run)
			jcall(env, th_target, "JniUpdataData", "(I)V", (jint)1);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void ticker_stop(JNIEnv *env)
{
	if (!th_target)
		return;
	th_run = 0;
	pthread_join(th, NULL);
	(*env)->DeleteGlobalRef(env, th_target);
	th_target = NULL;
}

static void ticker_start(JNIEnv *env)
{
	if (th_target || !g_navi)
		return;
	(*env)->GetJavaVM(env, &vm);
	th_target = (*env)->NewGlobalRef(env, g_navi);
	th_run = 1;
	if (pthread_create(&th, NULL, ticker, NULL)) {
		th_run = 0;
		(*env)->DeleteGlobalRef(env, th_target);
		th_target = NULL;
	}
}

void navi_start(JNIEnv *env, int simul, int moving)
{
	g.naving = 1;
	g.simul = simul;
	g.moving = moving;
	if (moving)
		ticker_start(env);
	else
		ticker_stop(env);
}

void navi_stop(JNIEnv *env)
{
	ticker_stop(env);
	g.naving = g.simul = g.moving = 0;
	g.tracknavi = 0;
	alarm_shown = 0;
}

/* Speed-limit alarm (type 1) while faster than the limit set on the alarm screen. */
static void check_alarm(JNIEnv *env)
{
	int limit, on = setting_alarm(&limit), over = on && g.naving && kmh() > limit;
	if (over != alarm_shown) {
		alarm_shown = over;
		jcall(env, g_navi, "JniAlarmPoint", "(II)V", (jint)(over ? 1 : 0), (jint)(over ? limit : 0));
	}
}

/* Passes route points the car reached; announces the next turn once within 300 m. */
static void check_route(JNIEnv *env)
{
	char b[160];
	while (g.route && g.leg < g.rn && dist_m(g.cx, g.cy, g.rx[g.leg], g.ry[g.leg]) < 30) {
		if (g.leg == g.rn - 1) {
			jcall(env, g_navi, "JniTtsVoice", "(Ljava/lang/String;)V", jstr(env, "已到达目的地"));
			jcall(env, g_navi, "showTipOk", "(I)V", (jint)2);
			if (g.circle && g.simul) {
				g.cx = g.rx[0];
				g.cy = g.ry[0];
				g.leg = 1;
				said = -1;
			} else {
				navi_stop(env);
				g.route = 0;
			}
			return;
		}
		g.leg++;
	}
	if (g.route && g.naving && said != g.leg && left_to(g.leg) < 300) {
		char v[200];
		said = g.leg;
		turn_tip(g.leg, b, sizeof b);
		snprintf(v, sizeof v, "前方%%s%s", b);
		jcall(env, g_navi, "JniTtsVoice", "(Ljava/lang/String;)V", jstr(env, v));
	}
	check_alarm(env);
}

/* One second of simulated driving along the route. */
static void sim_step(void)
{
	double d = kmh() / 3.6;
	while (d > 0 && g.route && g.leg < g.rn) {
		double to = dist_m(g.cx, g.cy, g.rx[g.leg], g.ry[g.leg]);
		g.dir = bearing(g.cx, g.cy, g.rx[g.leg], g.ry[g.leg]);
		if (to <= d) {
			g.cx = g.rx[g.leg];
			g.cy = g.ry[g.leg];
			d -= to;
			if (g.leg == g.rn - 1)
				break;
			g.leg++;
		} else {
			g.cx += (long)((g.rx[g.leg] - g.cx) * d / to);
			g.cy += (long)((g.ry[g.leg] - g.cy) * d / to);
			d = 0;
		}
	}
	g.speed = kmh();
}

static void refresh_all(JNIEnv *env)
{
	jcall(env, g_navi, "JniUserRefresh", "()V");
	if (g_ui && !(*env)->IsSameObject(env, g_ui, g_navi))
		jcall(env, g_ui, "JniUserRefresh", "()V");
}

J(void, android_map_NavigateMapService, UpdataData, jint w)
{
	if (g.naving && g.simul && g.moving) {
		sim_step();
		check_route(env);
	}
	refresh_all(env);
}

J(void, android_map_NavigateMapService, UserBrowRefresh)
{
	jcall(env, g_ui ? g_ui : g_navi, "JniUserRefresh", "()V");
}

/* ---- registration ---- */
J(void, android_map_NavigateMapService, SetNaviHandler) { keep_ref(env, &g_navi, thiz); }
J(void, android_map_NavigateMapService, SetCalRouteProc) { keep_ref(env, &g_navi, thiz); }
J(void, android_map_NavigateMapService, SetNaviMapUIRefreshProc) { keep_ref(env, &g_navi, thiz); }

J(void, android_map_NavigateMapService, UninitNaviMap)
{
	navi_stop(env);
	g.compass = 0;
	keep_ref(env, &g_navi, NULL);
	keep_ref(env, &g_ui, NULL);
}

J(void, android_map_NavigateMapService, SetPointName, jstring a, jstring b, jstring c, jstring d)
{
	cstr(env, a, nm_start, sizeof nm_start);
	cstr(env, b, nm_mid, sizeof nm_mid);
	cstr(env, c, nm_end, sizeof nm_end);
}

/* ---- destination and route calculation ---- */
J(void, android_map_NavigateMapService, SetDestPos, jlong x, jlong y, jstring name)
{
	g.px = x;
	g.py = y;
	cstr(env, name, g.pname, sizeof g.pname);
	g.has_pending = 1;
}

void navi_calc(JNIEnv *env, jobject thiz)
{
	long x[MAXRT], y[MAXRT];
	char nm[MAXRT][64];
	int n = 0, i;
	g.calculating = 1;
	jcall(env, thiz, "JniRouteCalStart", "()V");
	if (g.has_dest) {
		x[n] = g.cx; y[n] = g.cy; snprintf(nm[n++], 64, "%s", nm_start);
		for (i = 0; i < g.nvia; i++) {
			x[n] = g.vx[i]; y[n] = g.vy[i];
			snprintf(nm[n++], 64, "%s", g.vname[i][0] ? g.vname[i] : nm_mid);
		}
		x[n] = g.dx; y[n] = g.dy; snprintf(nm[n++], 64, "%s", g.dname[0] ? g.dname : nm_end);
		route_set(n, x, y, nm);
	} else {
		g.route = 0;
	}
	g.calculating = 0;
	g.calover = 0;
	jcall(env, thiz, "JniRouteCalEnd", "(II)V", (jint)(g.route ? 1 : 0), (jint)(g.route ? 1 : 0));
}

static void take_pending(int as_via)
{
	if (!g.has_pending)
		return;
	if (as_via && g.has_dest && g.nvia < 16) {
		g.vx[g.nvia] = g.px;
		g.vy[g.nvia] = g.py;
		snprintf(g.vname[g.nvia++], 64, "%s", g.pname);
	} else {
		if (!as_via)
			g.nvia = 0;
		g.dx = g.px;
		g.dy = g.py;
		snprintf(g.dname, sizeof g.dname, "%s", g.pname);
		g.has_dest = 1;
	}
	g.has_pending = 0;
}

/* A new destination while navigating is not taken at once: the service is asked whether it
 * joins the route (JniShowTipAddWayPoint, or showTipReplaceWayPoint when the via points are
 * full); the answer comes back as CalculateRouteEx or ResetDestInfo. */
J(jint, android_map_NavigateMapService, CalculateRoute)
{
	if (g.naving && g.has_dest && g.has_pending && !g.compass && !g.tracknavi && (g.px != g.dx || g.py != g.dy)) {
		jcall(env, thiz, g.nvia < 16 ? "JniShowTipAddWayPoint" : "showTipReplaceWayPoint", "()V");
		return 0;
	}
	take_pending(0);
	navi_calc(env, thiz);
	return 0;
}

/* type 1 adds the point given last to the route as a via point, 0 makes it the destination. */
J(jint, android_map_NavigateMapService, CalculateRouteEx, jint type, jstring name)
{
	take_pending(type == 1);
	navi_calc(env, thiz);
	return 0;
}

J(void, android_map_NavigateMapService, ContinueCalcRoute) { navi_calc(env, thiz); }
J(void, android_map_NavigateMapService, ResetDestInfo) { g.has_pending = 0; }
J(void, android_map_NavigateMapService, SetCalculating, jboolean b) { g.calculating = b; }
J(jboolean, android_map_NavigateMapService, IsCalculating) { return g.calculating ? JNI_TRUE : JNI_FALSE; }
J(jint, android_map_NavigateMapService, GetCalculateTimeSpot) { return g.calculating ? 100 : -1; }
J(jboolean, android_map_NavigateMapService, GetbCalOverNoNav) { return g.calover ? JNI_TRUE : JNI_FALSE; }
J(void, android_map_NavigateMapService, SetbCalOverNoNav, jboolean b) { g.calover = b; }
J(void, android_map_NavigateMapService, SetCurrentRoute, jlong id) { g.route = g.rn > 1; }
J(void, android_map_NavigateMapService, SetCurrentRouteNULL) { g.route = 0; }
J(void, android_map_NavigateMapService, ShowRouteView) {}
J(jdouble, android_map_NavigateMapService, CalAllTurnList, jboolean line) { return g.route ? route_len() : -1; }

/* ---- starting and stopping ---- */
J(void, android_map_NavigateMapService, StartRealNav)
{
	navi_start(env, 0, 0);
	jcall(env, thiz, "JniTtsVoice", "(Ljava/lang/String;)V", jstr(env, "开始导航"));
}

/* The simulation moves when bCircleSimuNav is set (the user chose to run it). */
J(void, android_map_NavigateMapService, StartSimul, jboolean force, jboolean run)
{
	g.circle = run;
	navi_start(env, 1, run);
}

J(void, android_map_NavigateMapService, SetbCircleSimuNav, jboolean b) { g.circle = b; }
J(void, android_map_NavigateMapService, SetbNavForBrow, jboolean b) {}
J(void, android_map_NavigateMapService, SetbNavForNavi, jboolean b) {}

J(void, android_map_NavigateMapService, StopNavi)
{
	navi_stop(env);
	g.route = 0;
}

J(jboolean, android_map_NavigateMapService, IsNaving) { return g.naving ? JNI_TRUE : JNI_FALSE; }
J(jboolean, android_map_NavigateMapService, IsSimulNavi) { return g.naving && g.simul ? JNI_TRUE : JNI_FALSE; }
J(jboolean, android_map_NavigateMapActivity, IsNaving) { return g.naving ? JNI_TRUE : JNI_FALSE; }
J(jboolean, gowhere_NearPointActivity, IsNaving) { return g.naving ? JNI_TRUE : JNI_FALSE; }
J(jboolean, android_map_ExploreMapActivity, IsSimulNaving) { return g.naving && g.simul ? JNI_TRUE : JNI_FALSE; }
JS(jboolean, android_jni_JniNavigate, IsSimulOrRealNavi) { return g.naving ? JNI_TRUE : JNI_FALSE; }

/* ---- GPS feed (degrees, m/s) ---- */
J(jboolean, android_map_NavigateMapService, SetGPSData, jdouble lon, jdouble lat, jfloat sp, jdouble h, jfloat ang, jfloat hdop)
{
	if (g.naving && g.simul)
		return JNI_TRUE;
	g.cx = (long)(lon * 1e5);
	g.cy = (long)(lat * 1e5);
	g.speed = sp * 3.6;
	g.dir = ang;
	if (g.naving)
		check_route(env);
	return JNI_TRUE;
}

J(jboolean, android_map_NavigateMapService, SetGPSTime, jint y, jint mo, jint d, jint h, jint mi, jint s, jint ms) { return JNI_TRUE; }
J(jboolean, android_map_NavigateMapService, SetGPSTimes, jlong t) { return JNI_TRUE; }
J(void, android_map_NavigateMapService, SetGPSEnable, jboolean b) {}

/* ---- guidance read-outs ---- */
J(jdouble, android_map_NavigateMapService, GetDestDis) { return g.naving && g.route ? route_left() : -1; }
J(jdouble, android_map_NavigateMapService, GetBrakeDis) { return g.naving && g.route ? left_to(g.leg) : -1; }
J(jint, android_map_NavigateMapService, GetArriveTime) { return g.naving && g.route ? (jint)(route_left() / (kmh() / 3.6)) : -1; }
J(jint, android_map_NavigateMapService, GetDestTime) { return g.naving && g.route ? (jint)(route_left() / (kmh() / 3.6)) : -1; }
J(jint, android_map_NavigateMapService, GetAzimuth) { return (jint)g.dir; }
J(jdouble, android_map_NavigateMapService, GetSpeed) { return g.naving && g.simul ? kmh() : g.speed; }
J(jboolean, android_map_NavigateMapService, IsHighWay) { return JNI_FALSE; }
J(jint, android_map_NavigateMapService, GetRoadType) { return 0; }
J(jint, android_map_NavigateMapService, GetRutType) { return 0; }
J(jint, android_map_NavigateMapService, GetDisPreNode) { return 0; }
J(void, android_map_NavigateMapService, SetGetHWInfoMode, jboolean b) {}
J(jstring, android_map_NavigateMapService, GetHighwayModeInfo) { return jstr(env, ""); }
J(jint, android_map_NavigateMapService, GetCurPathTurnDir) { return g.naving && g.route ? turn_dir(g.leg) : -1; }
J(jint, android_map_NavigateMapService, GetCurPathTurnAng) { return 0; }

J(jobject, android_map_NavigateMapService, GetCurPathTurnPt)
{
	jobject o;
	jclass c;
	if (!g.naving || !g.route || !(o = new_object(env, "com/teltelio/android/parcel/ST_GEO_PTXY", "()V")))
		return NULL;
	c = (*env)->GetObjectClass(env, o);
	(*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "dx", "J"), (jlong)g.rx[g.leg]);
	(*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "dy", "J"), (jlong)g.ry[g.leg]);
	return o;
}

J(jstring, android_map_NavigateMapService, GetCurPathTurnTip)
{
	char b[160] = "";
	if (g.naving && g.route)
		turn_tip(g.leg, b, sizeof b);
	return jstr(env, b);
}

J(jstring, android_map_NavigateMapService, GetCurPathTurnText)
{
	return jstr(env, g.naving && g.route ? g.rname[g.leg] : "");
}

J(jstring, android_map_NavigateMapService, GetCurRoadName) { return jstr(env, g.naving ? road_near(g.cx, g.cy, 1000) : ""); }
J(jstring, android_map_NavigateMapService, GetNoNavRoadName) { return jstr(env, road_near(g.cx, g.cy, 1000)); }

J(jstring, android_map_NavigateMapService, GetNextRoadName)
{
	const char *r;
	if (!g.naving || !g.route)
		return jstr(env, "");
	r = road_near(g.rx[g.leg], g.ry[g.leg], 1000);
	return jstr(env, r[0] ? r : g.rname[g.leg]);
}

/* Three lanes, the right one marked for a right turn, the left one for a left turn. */
J(void, android_map_NavigateMapService, GetRoadWay)
{
	jbyte lane[3] = { (jbyte)0x80, (jbyte)0x80, (jbyte)0x80 }, out[3] = { 0, 0, 0 };
	int d = g.naving && g.route ? turn_dir(g.leg) : 0, near = g.naving && g.route && left_to(g.leg) < 500;
	jbyteArray a = (*env)->NewByteArray(env, 3), b = (*env)->NewByteArray(env, 3);
	if (d >= 1 && d <= 3) {
		lane[2] = 0x10;
		out[2] = 0x10;
	} else if (d >= 5 && d <= 7) {
		lane[0] = 0x01;
		out[0] = 0x01;
	} else {
		out[1] = (jbyte)0x80;
	}
	(*env)->SetByteArrayRegion(env, a, 0, 3, lane);
	(*env)->SetByteArrayRegion(env, b, 0, 3, out);
	jcall(env, thiz, "JniResultRoadWay", "(ZI[B[B)V", (jboolean)(near && d != 9), (jint)3, a, b);
}

/* Counterclockwise from east, as the compass screens take it (they turn it back with 90 - d). */
J(jlong, android_map_NavigateMapService, GetNavigateDegress, jlong x, jlong y) { return (jlong)fmod(450 - bearing(g.cx, g.cy, x, y), 360); }

J(jstring, android_map_NavigateMapService, GetCurPos)
{
	char b[64];
	snprintf(b, sizeof b, "%ld,%ld", g.cx, g.cy);
	return jstr(env, b);
}

JS(jstring, android_tools_TeltelioTools, GetCurPos)
{
	char b[64];
	snprintf(b, sizeof b, "%ld,%ld", g.cx, g.cy);
	return jstr(env, b);
}

J(void, android_map_NavigateMapService, SetRdMode, jboolean nav, jint m) { rdmode[nav ? 1 : 0] = m; }
J(jint, android_map_NavigateMapService, GetRdMode, jboolean nav) { return rdmode[nav ? 1 : 0]; }
J(jint, android_map_NavigateMapActivity, GetRdMode, jboolean nav) { return rdmode[nav ? 1 : 0]; }

/* 5 is straight-line guidance (compass navigation, direction match mode, straight road mode). */
J(jint, android_map_NavigateMapService, GetRouteFigureMode)
{
	if (figmode >= 0)
		return figmode;
	return g.compass || setting_match() == 1 || setting_road() == 5 ? 5 : 0;
}

J(void, android_map_NavigateMapService, SetRouteFigureMode, jint m) { figmode = m; }
J(void, android_map_NavigateMapService, SetLineGuidePara) { g.compass = 1; }
J(jboolean, android_map_NavigateMapService, IsCompass) { return g.compass ? JNI_TRUE : JNI_FALSE; }
J(jboolean, android_map_ExploreMapActivity, IsCompass) { return g.compass ? JNI_TRUE : JNI_FALSE; }
J(void, android_map_ExploreMapActivity, ShowHideLineNavi, jboolean b) {}

#define LINE_CLOSE(path) J(void, path, SetLineGuideClose) { g.compass = 0; }
LINE_CLOSE(android_map_NavigateMapService)
LINE_CLOSE(android_map_ExploreMapActivity)
LINE_CLOSE(gowhere_DetailsActivity)
LINE_CLOSE(gowhere_DetailsFavoriteActivity)
LINE_CLOSE(gowhere_GowhereActivity)
LINE_CLOSE(gowhere_HomeActivity)
LINE_CLOSE(gowhere_theme_ThemeMapShowImageActivity)
LINE_CLOSE(picturenavi_PictureInfoActivity)
LINE_CLOSE(routes_RoutesSelectListActivity)

/* ---- destination and position objects ---- */
JS(jobject, android_jni_JniNavigate, GetDestInfo)
{
	return g.has_dest ? new_poi_raw(env, -1, city_of_pt(g.dx, g.dy), g.dx, g.dy, g.dname, "") : NULL;
}

static jobject dest_wpt(JNIEnv *env)
{
	return g.has_dest ? new_wpt(env, g.dx / 1e5, g.dy / 1e5, g.dname) : new_wpt(env, g.cx / 1e5, g.cy / 1e5, "");
}

JS(jobject, android_jni_JniNavigate, GetDestWpt) { return dest_wpt(env); }
/* The navigation destination, or null when none is set. */
J(jobject, gowhere_NearPointActivity, GetDestInfo) { return g.has_dest ? dest_wpt(env) : NULL; }
J(jobject, gowhere_HomeSettingActivity, GetCurPos) { return new_wpt(env, g.cx / 1e5, g.cy / 1e5, ""); }

/* The next point of the route ahead, or null when not navigating. */
J(jobject, gowhere_NearPointActivity, CurrentRoute)
{
	if (!g.naving || !g.route)
		return NULL;
	return new_wpt(env, g.rx[g.leg] / 1e5, g.ry[g.leg] / 1e5, g.rname[g.leg]);
}

J(jstring, gowhere_NavigateStopActivity, GetDestName) { return g.has_dest ? jstr(env, g.dname) : NULL; }

/* null when the next route point is the destination (no way point ahead) */
J(jstring, gowhere_NavigateStopActivity, GetWayPointName)
{
	return g.naving && g.route && g.leg < g.rn - 1 ? jstr(env, g.rname[g.leg]) : NULL;
}

/* ---- turn lists: one JniResultTurnInfo per remaining turn, then JniUserRefresh(current) ---- */
static jboolean turn_list(JNIEnv *env, jobject thiz)
{
	char tip[160];
	double done = 0;
	int k;
	if (!g.route)
		return JNI_FALSE;
	for (k = 1; k < g.rn; k++) {
		double from_start = done + dist_m(g.rx[k - 1], g.ry[k - 1], g.rx[k], g.ry[k]);
		double from_cur = k >= g.leg ? left_to(k) : 0;
		done = from_start;
		turn_tip(k, tip, sizeof tip);
		jcall(env, thiz, "JniResultTurnInfo",
			"(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIIFF)V",
			(jint)g.rx[k], (jint)g.ry[k], jstr(env, road_near(g.rx[k], g.ry[k], 1000)), jstr(env, tip),
			jstr(env, g.rname[k]), (jint)turn_dir(k), (jint)0, (jint)(from_cur / (kmh() / 3.6)), (jint)(k - 1),
			(jint)bearing(g.rx[k - 1], g.ry[k - 1], g.rx[k], g.ry[k]), (jfloat)from_cur, (jfloat)from_start);
	}
	jcall(env, thiz, "JniUserRefresh", "(I)V", (jint)(g.leg > 0 ? g.leg - 1 : 0));
	return JNI_TRUE;
}

J(jboolean, android_map_NavigateMapTurnView, GetAllTurnList) { return turn_list(env, thiz); }
J(jboolean, android_map_NavigateMapTipActivity, GetAllTurnList) { return turn_list(env, thiz); }
