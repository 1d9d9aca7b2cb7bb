/*
 * Stand-in for the maker's native map engine: saved routes (ordered waypoint lists), kept in
 * memory for the life of the process. The edit screens work on a copy (InitRoute … SaveRoute);
 * navigating a route passes its waypoints to the router as via points and destination.
 */
#include "common.h"

#define MAXWP 16
typedef struct {
	char name[128];
	int n;
	long x[MAXWP], y[MAXWP];
	char wn[MAXWP][128];
} route_t;

static route_t rt[32], ed;
static int nrt, ed_id = -1;

static route_t *get(int i)
{
	return i >= 0 && i < nrt ? &rt[i] : NULL;
}

static void join_names(const route_t *r, char *b, int n)
{
	int i;
	b[0] = 0;
	for (i = 0; r && i < r->n; i++)
		snprintf(b + strlen(b), n - strlen(b), "%s%s", i ? ";" : "", r->wn[i]);
}

/* ---- editing ---- */
J(void, routes_RouteEditListActivity, InitRoute, jboolean create, jint id)
{
	route_t *r = create ? NULL : get(id);
	memset(&ed, 0, sizeof ed);
	ed_id = r ? id : -1;
	if (r)
		ed = *r;
}

J(jint, routes_RouteEditListActivity, GetCurRouteWayPointCount) { return ed.n; }
J(jstring, routes_RouteEditListActivity, GetCurRouteWayPointName, jint i) { return jstr(env, i >= 0 && i < ed.n ? ed.wn[i] : ""); }

static void take(int i, long *x, long *y, char *nm)
{
	*x = ed.x[i];
	*y = ed.y[i];
	memcpy(nm, ed.wn[i], sizeof ed.wn[i]);
	memmove(&ed.x[i], &ed.x[i + 1], (ed.n - i - 1) * sizeof ed.x[0]);
	memmove(&ed.y[i], &ed.y[i + 1], (ed.n - i - 1) * sizeof ed.y[0]);
	memmove(ed.wn[i], ed.wn[i + 1], (ed.n - i - 1) * sizeof ed.wn[0]);
	ed.n--;
}

static void put(int i, long x, long y, const char *nm)
{
	memmove(&ed.x[i + 1], &ed.x[i], (ed.n - i) * sizeof ed.x[0]);
	memmove(&ed.y[i + 1], &ed.y[i], (ed.n - i) * sizeof ed.y[0]);
	memmove(ed.wn[i + 1], ed.wn[i], (ed.n - i) * sizeof ed.wn[0]);
	ed.x[i] = x;
	ed.y[i] = y;
	snprintf(ed.wn[i], sizeof ed.wn[i], "%s", nm);
	ed.n++;
}

/* Inserts before pos (appends when pos is out of range). 4: within 50 m of the point before,
 * 5: within 50 m of the point at pos, 6: list full, 0: added. */
J(jint, routes_RouteEditListActivity, RouteAddWayPoint, jstring name, jint x, jint y, jint pos)
{
	char nm[128];
	int i = pos >= 0 && pos < ed.n ? pos : ed.n;
	if (ed.n >= MAXWP)
		return 6;
	if (i > 0 && dist_m(ed.x[i - 1], ed.y[i - 1], x, y) < 50)
		return 4;
	if (i < ed.n && dist_m(ed.x[i], ed.y[i], x, y) < 50)
		return 5;
	put(i, x, y, cstr(env, name, nm, sizeof nm));
	return 0;
}

J(void, routes_RouteEditListActivity, RemoveCurrentWayPoint, jint i)
{
	long x, y;
	char nm[128];
	if (i >= 0 && i < ed.n)
		take(i, &x, &y, nm);
}

/* Moves point from to position to (to < 0: the end). */
J(jboolean, routes_RouteEditListActivity, ExchangeWPPos, jint from, jint to)
{
	long x, y;
	char nm[128];
	if (from < 0 || from >= ed.n || ed.n < 2)
		return JNI_FALSE;
	take(from, &x, &y, nm);
	put(to < 0 || to > ed.n ? ed.n : to, x, y, nm);
	return JNI_TRUE;
}

J(jstring, routes_RouteEditListActivity, RouteEditDown, jint i, jstring a, jstring b) { return jstr(env, ""); }
J(jstring, routes_RouteEditListActivity, RouteEditUp, jint i, jstring a, jstring b) { return jstr(env, ""); }

/* 0 saved, 1 save failed, 2 modified, 3 modify failed. A new route is named "<first><to><last>",
 * or the "%s…%s" pattern filled with both names. */
J(jint, routes_RouteEditListActivity, SaveRoute, jstring fmt)
{
	char f[64], name[128];
	const char *p;
	if (ed.n < 2)
		return ed_id >= 0 ? 3 : 1;
	if (ed_id >= 0) {
		snprintf(name, sizeof name, "%s", rt[ed_id].name);
		rt[ed_id] = ed;
		snprintf(rt[ed_id].name, sizeof rt[0].name, "%s", name);
		return 2;
	}
	if (nrt == 32)
		return 1;
	cstr(env, fmt, f, sizeof f);
	if ((p = strstr(f, "%s")) && strstr(p + 2, "%s")) {
		const char *q = strstr(p + 2, "%s");
		snprintf(name, sizeof name, "%.*s%s%.*s%s%s", (int)(p - f), f, ed.wn[0], (int)(q - p - 2), p + 2, ed.wn[ed.n - 1], q + 2);
	} else {
		snprintf(name, sizeof name, "%s%s%s", ed.wn[0], f, ed.wn[ed.n - 1]);
	}
	rt[nrt] = ed;
	snprintf(rt[nrt++].name, sizeof rt[0].name, "%s", name);
	ed_id = nrt - 1;
	return 0;
}

/* ---- lists ---- */
J(jint, routes_RoutesListActivity, GetRoutesCount) { return nrt; }
J(jstring, routes_RoutesListActivity, GetRoutesName, jint i) { return jstr(env, get(i) ? rt[i].name : ""); }
J(jstring, routes_RoutesEditMenuActivity, GetRouteNameEditName, jint i) { return jstr(env, get(i) ? rt[i].name : ""); }

/* 1 too long (over 32 characters), -1 failed, 0 renamed. */
J(jint, routes_RoutesEditMenuActivity, RouteRename, jint i, jstring name)
{
	char n[128];
	if (!get(i) || !name)
		return -1;
	if ((*env)->GetStringLength(env, name) > 32)
		return 1;
	snprintf(rt[i].name, sizeof rt[i].name, "%s", cstr(env, name, n, sizeof n));
	return 0;
}

J(jboolean, routes_RoutesDetailsActivity, RemoveCurrentRoute, jint i)
{
	if (!get(i))
		return JNI_FALSE;
	memmove(&rt[i], &rt[i + 1], (nrt - i - 1) * sizeof rt[0]);
	nrt--;
	return JNI_TRUE;
}

static double length(const route_t *r)
{
	double d = 0;
	int i;
	for (i = 1; r && i < r->n; i++)
		d += dist_m(r->x[i - 1], r->y[i - 1], r->x[i], r->y[i]);
	return d;
}

/* Name, length (m), time (s at 40 km/h) and "start;via…;end". */
J(jobject, routes_RoutesDetailsActivity, GetRouteData, jint i, jstring a, jstring b)
{
	char wp[MAXWP * 130];
	route_t *r = get(i);
	jobject o = new_object(env, "com/teltelio/android/parcel/RouteInfoParcel", "()V");
	jclass c;
	if (!o)
		return NULL;
	c = (*env)->GetObjectClass(env, o);
	join_names(r, wp, sizeof wp);
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "mName", "Ljava/lang/String;"), jstr(env, r ? r->name : ""));
	(*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, c, "mDistance", "D"), length(r));
	(*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "mTime", "J"), (jlong)(length(r) / (40 / 3.6)));
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "mWayPoint", "Ljava/lang/String;"), jstr(env, wp));
	return o;
}

J(jstring, routes_RoutesSelectListActivity, GetRouteWayPointList, jint i, jstring a, jstring b)
{
	char wp[MAXWP * 130];
	join_names(get(i), wp, sizeof wp);
	return jstr(env, wp);
}

J(void, routes_RoutesSelectListActivity, RouteSetNaviPara, jint id, jint item, jboolean gps) {}

J(jobject, android_map_ExploreMapView, GetRouteInfo, jint i, jint w, jint h)
{
	route_t *r = get(i);
	return r ? fit_scale(env, r->x, r->y, r->n, w, h) : NULL;
}

/* Navigates route id from waypoint item on: the later waypoints become the via points and
 * the last one the destination. */
J(void, android_map_NavigateMapService, RouteCalculateRoute, jint id, jint item, jboolean gps)
{
	route_t *r = get(id);
	int k, last;
	if (r && r->n > 0) {
		last = r->n - 1;
		if (item < 0 || item > last)
			item = 0;
		g.nvia = 0;
		for (k = item; k < last && g.nvia < 16; k++, g.nvia++) {
			g.vx[g.nvia] = r->x[k];
			g.vy[g.nvia] = r->y[k];
			snprintf(g.vname[g.nvia], sizeof g.vname[0], "%s", r->wn[k]);
		}
		g.dx = r->x[last];
		g.dy = r->y[last];
		snprintf(g.dname, sizeof g.dname, "%s", r->wn[last]);
		g.has_dest = 1;
		g.has_pending = 0;
	}
	navi_calc(env, thiz);
}
