/*
 * Stand-in for the maker's native map engine: search and geo lookups. Runs over the small place
 * list of places.tsv (provinces, cities, POI categories, POIs): by name, pinyin initials, road,
 * crossroad, address, category near a point, province and city lists. Each query screen gets
 * its own result set (kept per calling object); the count is reported through the screen's
 * RefreshSearchRusult on the calling thread (the Java side posts it to its Handler), and rows are
 * read back with QueryPOI/QueryName. All results arrive in the first page; "next page" calls
 * report the same count again.
 */
#include <ctype.h>
#include "common.h"

#define MAXRES 64
typedef struct {
	jobject owner;
	place_t r[MAXRES];
	char m[MAXRES][64];
	int n, paged;
} qslot_t;
static qslot_t qs[8];
static int qnext;
static long ax = DEF_LON, ay = DEF_LAT;	/* "near" reference point (SetAnearPt) */

static qslot_t *slot(JNIEnv *env, jobject thiz)
{
	int i;
	qslot_t *s;
	for (i = 0; i < 8; i++)
		if (qs[i].owner && (*env)->IsSameObject(env, qs[i].owner, thiz))
			return &qs[i];
	s = &qs[qnext++ % 8];
	keep_ref(env, &s->owner, thiz);
	s->n = s->paged = 0;
	return s;
}

static void slot_free(JNIEnv *env, jobject thiz)
{
	qslot_t *s = slot(env, thiz);
	keep_ref(env, &s->owner, NULL);
	s->n = 0;
}

static void add(qslot_t *s, const place_t *p, const char *mask)
{
	if (s->n >= MAXRES)
		return;
	s->r[s->n] = *p;
	snprintf(s->m[s->n], sizeof s->m[0], "%s", mask ? mask : "");
	s->n++;
}

static void done(JNIEnv *env, jobject thiz, qslot_t *s)
{
	jcall(env, thiz, "RefreshSearchRusult", "(I)V", (jint)s->n);
}

/* Character index (not byte) of byte offset off in a UTF-8 string. */
static int chidx(const char *s, int off)
{
	int i, n = 0;
	for (i = 0; i < off && s[i]; i++)
		if ((s[i] & 0xc0) != 0x80)
			n++;
	return n;
}

static int nchars(const char *s)
{
	return chidx(s, (int)strlen(s));
}

/* Mask for a name: '1' on characters [from, from+len), '0' elsewhere. */
static char *mask(char *out, const char *name, int from, int len)
{
	int i, n = nchars(name);
	for (i = 0; i < n && i < 63; i++)
		out[i] = i >= from && i < from + len ? '1' : '0';
	out[i] = 0;
	return out;
}

static int icase_find(const char *hay, const char *key)
{
	int i, k = (int)strlen(key), h = (int)strlen(hay);
	for (i = 0; i + k <= h; i++)
		if (!strncasecmp(hay + i, key, k))
			return i;
	return -1;
}

static int in_prov(const place_t *p, long prov)
{
	place_t *c;
	if (prov <= 0)
		return 1;
	if (prov < 100)
		prov *= 10000;
	if (p->id == prov || p->parent == prov)
		return 1;
	c = place_by_id(p->parent);
	return c && c->parent == prov;
}

static int in_city(const place_t *p, long city)
{
	place_t *c;
	if (city <= 0 || p->parent == city)
		return 1;
	c = place_by_id(city);	/* a municipality passed as city covers its districts */
	return c && c->kind == 'P' && in_prov(p, city);
}

/* Name or pinyin-initials match; fills the mask. */
static int match(const place_t *p, const char *key, char *m)
{
	const char *f;
	int i;
	if (!key || !*key) {
		mask(m, p->name, 0, 0);
		return 1;
	}
	if ((f = strstr(p->name, key))) {
		mask(m, p->name, chidx(p->name, (int)(f - p->name)), nchars(key));
		return 1;
	}
	if ((i = icase_find(p->spell, key)) >= 0) {
		mask(m, p->name, i, (int)strlen(key));
		return 1;
	}
	return 0;
}

/* Fuzzy: each character of key appears in the name, in that order; marks them. */
static int fuzzy_match(const place_t *p, const char *key, char *m)
{
	const char *n = p->name, *f;
	char c[8];
	int l;
	mask(m, p->name, 0, 0);
	for (; *key; key += l) {
		for (l = 1; l < 6 && (key[l] & 0xc0) == 0x80; l++)
			;
		snprintf(c, sizeof c, "%.*s", l, key);
		if (!(f = strstr(n, c)))
			return 0;
		m[chidx(p->name, (int)(f - p->name))] = '1';
		n = f + l;
	}
	return 1;
}

/* mode 0: name or initials contain key; 1: initials start with key; 2: as 0, else fuzzy. */
static void by_name(qslot_t *s, const char *key, long prov, int mode)
{
	char m[64];
	int i;
	places_load();
	s->n = 0;
	for (i = 0; i < g_nplace; i++) {
		place_t *p = &g_place[i];
		if (p->kind != 'O' || (!g.nation && !in_prov(p, prov)))	/* the nation map: all provinces */
			continue;
		if (mode == 1 ? (strncasecmp(p->spell, key, strlen(key)) == 0 && mask(m, p->name, 0, (int)strlen(key)))
			      : (match(p, key, m) || (mode == 2 && fuzzy_match(p, key, m))))
			add(s, p, m);
	}
}

/* One row per distinct road in a city whose name contains key; placed at its first POI. */
static void roads(qslot_t *s, const char *key, long city, const char *except)
{
	char m[64];
	int i, j, dup;
	places_load();
	s->n = 0;
	for (i = 0; i < g_nplace; i++) {
		place_t r, *p = &g_place[i];
		const char *f;
		if (p->kind != 'O' || !p->road[0] || !in_city(p, city) || (except && !strcmp(p->road, except)))
			continue;
		if (key && *key && !strstr(p->road, key))
			continue;
		for (dup = 0, j = 0; j < s->n; j++)
			dup |= !strcmp(s->r[j].name, p->road);
		if (dup)
			continue;
		r = *p;
		r.kind = 'R';
		r.id = 900000 + i;
		snprintf(r.name, sizeof r.name, "%s", p->road);
		snprintf(r.addr, sizeof r.addr, "%s", p->addr);
		r.phone[0] = 0;
		f = key && *key ? strstr(r.name, key) : NULL;
		mask(m, r.name, f ? chidx(r.name, (int)(f - r.name)) : 0, f ? nchars(key) : 0);
		add(s, &r, m);
	}
}

static int cmp_near(const void *a, const void *b)
{
	double da = dist_m(ax, ay, ((const place_t *)a)->x, ((const place_t *)a)->y);
	double db = dist_m(ax, ay, ((const place_t *)b)->x, ((const place_t *)b)->y);
	return da < db ? -1 : da > db;
}

/* POIs of a category (top class or sub class) or matching key, nearest to the near point
 * first, within 50 km. */
static void near(qslot_t *s, long cat, const char *key)
{
	char m[64];
	int i;
	places_load();
	s->n = 0;
	for (i = 0; i < g_nplace; i++) {
		place_t *p = &g_place[i], *k = place_by_id(atol(p->cat));
		if (p->kind != 'O' || dist_m(ax, ay, p->x, p->y) > 50000)
			continue;
		if (cat > 0 && atol(p->cat) != cat && !(k && k->parent == cat))
			continue;
		if (match(p, key, m))
			add(s, p, m);
	}
	qsort(s->r, s->n, sizeof s->r[0], cmp_near);
	for (i = 0; i < s->n; i++)
		mask(s->m[i], s->r[i].name, 0, 0);
}

static void kind_list(qslot_t *s, char kind, long parent)
{
	int i;
	places_load();
	s->n = 0;
	for (i = 0; i < g_nplace; i++)
		if (g_place[i].kind == kind && (parent < 0 || g_place[i].parent == parent))
			add(s, &g_place[i], NULL);
}

/* TeltelioMap.onDestroy: drops every query. */
void query_reset(JNIEnv *env)
{
	int i;
	for (i = 0; i < 8; i++) {
		keep_ref(env, &qs[i].owner, NULL);
		qs[i].n = 0;
	}
}

J(void, android_map_TeltelioMap, DestoryQueryHandler) { query_reset(env); }

static jobject q_poi(JNIEnv *env, jobject thiz, jint i)
{
	qslot_t *s = slot(env, thiz);
	if (i < 0 || i >= s->n)
		return NULL;
	return new_poi(env, &s->r[i], s->m[i]);
}

static jstring q_name(JNIEnv *env, jobject thiz, jint i)
{
	qslot_t *s = slot(env, thiz);
	return i >= 0 && i < s->n ? jstr(env, s->r[i].name) : NULL;
}

static void q_again(JNIEnv *env, jobject thiz)
{
	done(env, thiz, slot(env, thiz));
}

static int zhixia(long id)
{
	long p = id < 100 ? id : id / 10000;
	return p == 11 || p == 12 || p == 31 || p == 50;
}

static long prov_id(long id)
{
	return id > 0 && id < 100 ? id * 10000 : id;
}

/* ---- QueryResultActivity ---- */
J(void, gowhere_QueryResultActivity, SetEnv) {}
J(void, gowhere_QueryResultActivity, CreateQuery) { slot(env, thiz)->n = 0; }
J(void, gowhere_QueryResultActivity, DestoryQuery) { slot_free(env, thiz); }
J(void, gowhere_QueryResultActivity, nextResult) { q_again(env, thiz); }
J(jobject, gowhere_QueryResultActivity, QueryPOI, jint i) { return q_poi(env, thiz, i); }

J(void, gowhere_QueryResultActivity, queryResult, jstring key, jlong prov, jboolean fuzzy)
{
	char k[128];
	qslot_t *s = slot(env, thiz);
	by_name(s, cstr(env, key, k, sizeof k), prov, fuzzy ? 2 : 0);
	done(env, thiz, s);
}

J(void, gowhere_QueryResultActivity, fastSpell, jstring key, jlong prov)
{
	char k[128];
	qslot_t *s = slot(env, thiz);
	by_name(s, cstr(env, key, k, sizeof k), prov, 1);
	done(env, thiz, s);
}

J(void, gowhere_QueryResultActivity, queryForRoad, jstring key, jlong city)
{
	char k[128];
	qslot_t *s = slot(env, thiz);
	roads(s, cstr(env, key, k, sizeof k), city, NULL);
	done(env, thiz, s);
}

/* Crossroads of road poiName with the other roads of the city (matching key when given),
 * placed midway between the two roads' first POIs and named "A与B". */
J(void, gowhere_QueryResultActivity, queryForCrossRoad, jstring key, jlong poiid, jstring poiname, jlong city)
{
	char k[128], road[64], m[64];
	qslot_t *s = slot(env, thiz);
	place_t base;
	int i, found = 0;
	cstr(env, key, k, sizeof k);
	cstr(env, poiname, road, sizeof road);
	places_load();
	for (i = 0; i < g_nplace; i++)
		if (g_place[i].kind == 'O' && !strcmp(g_place[i].road, road)) {
			base = g_place[i];
			found = 1;
			break;
		}
	roads(s, k, city, road);
	for (i = 0; found && i < s->n; i++) {
		place_t *r = &s->r[i];
		char other[64];
		snprintf(other, sizeof other, "%s", r->name);
		snprintf(r->name, sizeof r->name, "%s与%s", road, other);
		r->x = (r->x + base.x) / 2;
		r->y = (r->y + base.y) / 2;
		r->id = 950000 + i;
		mask(m, r->name, 0, 0);
		snprintf(s->m[i], sizeof s->m[i], "%s", m);
	}
	if (!found)
		s->n = 0;
	done(env, thiz, s);
}

/* Addresses (POIs) on road cpname. */
J(void, gowhere_QueryResultActivity, queryForAddr, jlong cpid, jstring cpname, jlong city)
{
	char road[64];
	qslot_t *s = slot(env, thiz);
	int i;
	cstr(env, cpname, road, sizeof road);
	places_load();
	s->n = 0;
	for (i = 0; i < g_nplace; i++)
		if (g_place[i].kind == 'O' && !strcmp(g_place[i].road, road) && in_city(&g_place[i], city))
			add(s, &g_place[i], NULL);
	done(env, thiz, s);
}

/* Around the near point: POIs of category poiid (or any when it is no category), by key. */
J(void, gowhere_QueryResultActivity, queryForPOI, jlong poiid, jstring key)
{
	char k[128];
	qslot_t *s = slot(env, thiz);
	place_t *c = place_by_id(poiid);
	near(s, c && c->kind == 'K' ? poiid : (poiid > 0 && poiid < 100 ? poiid : 0), cstr(env, key, k, sizeof k));
	done(env, thiz, s);
}

/* ---- QueryResultRoadActivity ---- */
J(void, gowhere_QueryResultRoadActivity, SetEnv) {}
J(void, gowhere_QueryResultRoadActivity, CreateQuery) { slot(env, thiz)->n = 0; }
J(void, gowhere_QueryResultRoadActivity, DestoryQuery) { slot_free(env, thiz); }
J(void, gowhere_QueryResultRoadActivity, QueryNext) { q_again(env, thiz); }
J(jobject, gowhere_QueryResultRoadActivity, QueryPOI, jint i) { return q_poi(env, thiz, i); }

J(void, gowhere_QueryResultRoadActivity, QueryRoad, jstring key, jlong city)
{
	char k[128];
	qslot_t *s = slot(env, thiz);
	roads(s, cstr(env, key, k, sizeof k), city, NULL);
	done(env, thiz, s);
}

/* ---- DiffCityActivity: cities of a province ---- */
J(void, gowhere_DiffCityActivity, SetEnv) {}
J(void, gowhere_DiffCityActivity, CreateQuery) { slot(env, thiz)->n = 0; }
J(void, gowhere_DiffCityActivity, DestoryQuery) { slot_free(env, thiz); }
J(void, gowhere_DiffCityActivity, QueryNext) { q_again(env, thiz); }
J(jobject, gowhere_DiffCityActivity, QueryPOI, jint i) { return q_poi(env, thiz, i); }
J(jstring, gowhere_DiffCityActivity, QueryName, jint i) { return q_name(env, thiz, i); }
J(jboolean, gowhere_DiffCityActivity, QueryIsZhixiaCity, jlong id) { return zhixia(id) ? JNI_TRUE : JNI_FALSE; }

static void cities_of(JNIEnv *env, jobject thiz, long id)
{
	qslot_t *s = slot(env, thiz);
	place_t *p = place_by_id(prov_id(id));
	long prov = p && p->kind == 'C' ? p->parent : prov_id(id);
	kind_list(s, 'C', prov);
	/* A municipality's first row is the municipality itself (the "whole city" row). */
	if (zhixia(prov) && (p = place_by_id(prov)) && s->n < MAXRES) {
		memmove(&s->r[1], &s->r[0], s->n * sizeof s->r[0]);
		s->r[0] = *p;
		s->m[s->n++][0] = 0;
	}
	done(env, thiz, s);
}

J(void, gowhere_DiffCityActivity, QueryCity, jlong id) { cities_of(env, thiz, id); }
J(void, gowhere_DiffCityActivity, QueryDownEx, jlong id) { cities_of(env, thiz, id); }
J(void, gowhere_DiffCityActivity, QueryCityForNear, jlong id) { cities_of(env, thiz, id); }

static void cities_by_key(JNIEnv *env, jobject thiz, jstring key)
{
	char k[128], m[64];
	qslot_t *s = slot(env, thiz);
	int i;
	cstr(env, key, k, sizeof k);
	places_load();
	s->n = 0;
	for (i = 0; i < g_nplace; i++)
		if (g_place[i].kind == 'C' && match(&g_place[i], k, m))
			add(s, &g_place[i], m);
	done(env, thiz, s);
}

J(void, gowhere_DiffCityActivity, QueryCityForKey, jstring key) { cities_by_key(env, thiz, key); }
J(void, gowhere_DiffCityActivity, QueryDown, jstring key) { cities_by_key(env, thiz, key); }

/* ---- ProvinceListActivity ---- */
J(void, gowhere_ProvinceListActivity, SetEnv) {}
J(void, gowhere_ProvinceListActivity, CreateQuery) { slot(env, thiz)->n = 0; }
J(void, gowhere_ProvinceListActivity, DestoryQuery) { slot_free(env, thiz); }
J(void, gowhere_ProvinceListActivity, QueryNext) { q_again(env, thiz); }
J(jobject, gowhere_ProvinceListActivity, QueryPOI, jint i) { return q_poi(env, thiz, i); }
J(jstring, gowhere_ProvinceListActivity, QueryName, jint i) { return q_name(env, thiz, i); }

J(void, gowhere_ProvinceListActivity, Query)
{
	qslot_t *s = slot(env, thiz);
	kind_list(s, 'P', -1);
	done(env, thiz, s);
}

/* ---- InterestSubActivity: sub categories of a top class ---- */
J(void, gowhere_InterestSubActivity, SetEnv) {}
J(void, gowhere_InterestSubActivity, CreateQuery) { slot(env, thiz)->n = 0; }
J(void, gowhere_InterestSubActivity, DestoryQuery) { slot_free(env, thiz); }
J(jobject, gowhere_InterestSubActivity, QueryPOI, jint i) { return q_poi(env, thiz, i); }
J(jstring, gowhere_InterestSubActivity, QueryName, jint i) { return q_name(env, thiz, i); }

J(void, gowhere_InterestSubActivity, QuerySubClass, jint id)
{
	qslot_t *s = slot(env, thiz);
	kind_list(s, 'K', id);
	done(env, thiz, s);
}

/* ---- InterestPointActivity (results never read) ---- */
J(void, gowhere_InterestPointActivity, SetEnv) {}
J(void, gowhere_InterestPointActivity, CreateQuery) { slot(env, thiz)->n = 0; }
J(void, gowhere_InterestPointActivity, DestoryQuery) { slot_free(env, thiz); }
J(void, gowhere_InterestPointActivity, QueryCarServiceClass, jint id) { kind_list(slot(env, thiz), 'K', id); }

/* ---- FastSpellActivity: count of POIs whose initials start with the input, and the letters
 * that can follow it (setAsciiResult, synchronous). ---- */
J(void, gowhere_FastSpellActivity, SetEnv) {}
J(void, gowhere_FastSpellActivity, CreateQuery) { slot(env, thiz)->n = 0; }
J(void, gowhere_FastSpellActivity, DestoryQuery) { slot_free(env, thiz); }
J(void, gowhere_FastSpellActivity, releaseForQuickSpellIdx) { slot(env, thiz)->n = 0; }

static jint quick_spell(JNIEnv *env, jobject thiz, const char *in, long prov)
{
	char next[27] = "";
	int i, n = 0, k = (int)strlen(in);
	places_load();
	for (i = 0; i < g_nplace; i++) {
		place_t *p = &g_place[i];
		if (p->kind != 'O' || (!g.nation && !in_prov(p, prov)) || strncasecmp(p->spell, in, k))
			continue;
		n++;
		if (p->spell[k] && isalpha((unsigned char)p->spell[k]) && !strchr(next, toupper((unsigned char)p->spell[k]))) {
			int l = (int)strlen(next);
			next[l] = (char)toupper((unsigned char)p->spell[k]);
			next[l + 1] = 0;
		}
	}
	jcall(env, thiz, "setAsciiResult", "(Ljava/lang/String;)V", jstr(env, next));
	return n;
}

J(jint, gowhere_FastSpellActivity, queryForQuickSpellIdxEx, jstring input, jlong prov)
{
	char k[128];
	return quick_spell(env, thiz, cstr(env, input, k, sizeof k), prov);
}

/* findtype is the input so far and sInfo the appended text. */
J(jint, gowhere_FastSpellActivity, queryForQuickSpellIdx, jstring findtype, jstring info, jlong flag, jlong prov)
{
	char k[128];
	return quick_spell(env, thiz, cstr(env, findtype, k, sizeof k), prov);
}

J(void, gowhere_GowhereActivity, SetEnv) {}
J(void, gowhere_QueryListActivity, SetEnv) {}

/* ---- ChooseCityActivity: all cities (municipalities too), one GetSingleSearchResult per row, then a refresh ---- */
static void city_rows(JNIEnv *env, jobject thiz, const char *key)
{
	char m[64];
	qslot_t *s = slot(env, thiz);
	int i;
	if (s->paged) {
		jcall(env, thiz, "RefreshSearchRusult", "()V");
		return;
	}
	s->paged = 1;
	places_load();
	for (i = 0; i < g_nplace; i++) {
		place_t *p = &g_place[i];
		if ((p->kind != 'C' && !(p->kind == 'P' && zhixia(p->id))) || (key && !match(p, key, m)))
			continue;
		jcall(env, thiz, "GetSingleSearchResult",
			"(JJJJJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
			(jlong)p->id, (jlong)p->id, (jlong)0, (jlong)p->x, (jlong)p->y,
			jstr(env, p->name), jstr(env, p->addr), jstr(env, p->phone));
	}
	jcall(env, thiz, "RefreshSearchRusult", "()V");
}

J(void, subway_ChooseCityActivity, queryForNext) { city_rows(env, thiz, NULL); }

J(void, subway_ChooseCityActivity, queryKeyForCity, jstring key)
{
	char k[128];
	slot(env, thiz)->paged = 0;
	city_rows(env, thiz, cstr(env, key, k, sizeof k));
}

J(void, subway_SubwaySiteActivity, QueryResult, jlong id, jint a, jint b) {}

/* ---- lookups ---- */
static const char *name_of(long id)
{
	place_t *p = place_by_id(id);
	return p ? p->name : "";
}

JS(void, android_jni_JniQuery, SetAnearPt, jboolean car, jlong x, jlong y)
{
	ax = x || y ? x : g.cx;
	ay = x || y ? y : g.cy;
}

JS(jlong, android_jni_JniQuery, QueryCityIdFromPt, jlong x, jlong y) { return city_of_pt(x, y); }

JS(jlong, android_jni_JniQuery, QueryProvIdFromCityId, jlong id)
{
	place_t *p = place_by_id(id);
	return p ? (p->kind == 'P' ? p->id : p->parent) : -1;
}

JS(jstring, android_jni_JniQuery, QueryProvNameByProvID, jlong id) { return jstr(env, name_of(prov_id(id))); }
JS(jstring, android_jni_JniQuery, QueryAreaCityNameByAreaCityID, jlong id) { return jstr(env, name_of(id)); }

JS(jstring, android_jni_JniQuery, GetCarMapPt)
{
	char b[64];
	snprintf(b, sizeof b, "%ld,%ld", g.cx, g.cy);
	return jstr(env, b);
}

JS(jstring, android_jni_JniQuery, GetCursorMapPt)
{
	char b[64];
	snprintf(b, sizeof b, "%ld,%ld", g.curx ? g.curx : g.cx, g.curx ? g.cury : g.cy);
	return jstr(env, b);
}

J(jstring, android_map_EphemerisActivity, GetCurCityName) { return jstr(env, name_of(city_of_pt(g.cx, g.cy))); }
J(jstring, myclub_friend_UserDetailInfoActivity, GetCityNameById, jlong id) { return jstr(env, name_of(id)); }
J(jstring, myclub_group_CreateUpdateGroupActivity, GetCityNameById, jlong id) { return jstr(env, name_of(id)); }
J(jstring, myclub_group_GroupDetailsActivity, GetCityNameById, jlong id) { return jstr(env, name_of(id)); }
J(jstring, android_map_NavigateMapService, GetCityNameByCityID, jlong id) { return jstr(env, name_of(id)); }
J(jlong, android_map_NavigateMapService, GetCurrentCityId) { return city_of_pt(g.cx, g.cy); }
