/*
 * Stand-in for the maker's native map engine: theme maps ("rich POI" files, .rpi). The real
 * files' format is the maker's; the stand-in only checks that the named file exists and then
 * serves a theme built from places.tsv: level 1 = cities, level 2 = POI categories in the city,
 * entries = the POIs, each with a text and one picture (a tiny PNG).
 */
#include <unistd.h>
#include "common.h"

static int opened, city = -1;
static long l1[MAXPLACE], l2[MAXPLACE], l3[MAXPLACE];
static int n1, n2, n3;

static int has(long *a, int n, long v)
{
	int i;
	for (i = 0; i < n; i++)
		if (a[i] == v)
			return 1;
	return 0;
}

static void build1(void)
{
	int i;
	places_load();
	n1 = 0;
	for (i = 0; i < g_nplace; i++)
		if (g_place[i].kind == 'O' && !has(l1, n1, g_place[i].parent))
			l1[n1++] = g_place[i].parent;
}

/* Categories of the POIs in city c (c < 0: all). */
static void build2(long c)
{
	int i;
	places_load();
	city = c;
	n2 = 0;
	for (i = 0; i < g_nplace; i++)
		if (g_place[i].kind == 'O' && (c < 0 || g_place[i].parent == c) && !has(l2, n2, atol(g_place[i].cat)))
			l2[n2++] = atol(g_place[i].cat);
}

static int file_ok(const char *path)
{
	return access(path, R_OK) == 0;
}

J(jboolean, gowhere_theme_ThemeMapListActivity01, CreateRichPOIMng2) { return JNI_TRUE; }
J(jboolean, gowhere_theme_ThemeMapListActivity01, ReleaseRichPOIMng2) { return JNI_TRUE; }

J(jboolean, gowhere_theme_ThemeMapListActivity02, OpenRichPOIFile, jstring name)
{
	char n[256], p[900];
	snprintf(p, sizeof p, "%s/Gou/topicmaps/%s", g.sd, cstr(env, name, n, sizeof n));
	opened = file_ok(p);
	if (opened)
		build1();
	else
		n1 = 0;
	return opened ? JNI_TRUE : JNI_FALSE;
}

J(void, gowhere_theme_ThemeMapListActivity02, CloseRichPOIFile) { opened = 0; n1 = 0; }
J(jint, gowhere_theme_ThemeMapListActivity02, GetCount) { return n1; }
J(jint, gowhere_theme_ThemeMapListActivity02, GetLevel1ID, jint i) { return i >= 0 && i < n1 ? (jint)l1[i] : -1; }

J(jstring, gowhere_theme_ThemeMapListActivity02, GetName, jint i)
{
	place_t *p = i >= 0 && i < n1 ? place_by_id(l1[i]) : NULL;
	return jstr(env, p ? p->name : "");
}

J(jboolean, gowhere_theme_ThemeMapListActivity03, LoadRickPOI2, jint id) { build2(id); return n2 ? JNI_TRUE : JNI_FALSE; }
J(void, gowhere_theme_ThemeMapListActivity03, FreeRickPOI2) { n2 = 0; }

J(jboolean, gowhere_theme_ThemeMapListActivity03, OpenRentCar, jstring path)
{
	char p[900];
	if (!file_ok(cstr(env, path, p, sizeof p)))
		return JNI_FALSE;
	build2(-1);
	return JNI_TRUE;
}

J(void, gowhere_theme_ThemeMapListActivity03, CloseRentCar) { n2 = 0; }
J(jint, gowhere_theme_ThemeMapListActivity03, GetLevel2Count) { return n2; }
J(jint, gowhere_theme_ThemeMapListActivity03, GetLevel2ID, jint i) { return i >= 0 && i < n2 ? (jint)l2[i] : -1; }

J(jstring, gowhere_theme_ThemeMapListActivity03, GetLevel2Name, jint i)
{
	place_t *p = i >= 0 && i < n2 ? place_by_id(l2[i]) : NULL;
	return jstr(env, p ? p->name : "");
}

J(jboolean, gowhere_theme_ThemeMapListActivity04, LoadRichPOIInfo, jint cat)
{
	int i;
	places_load();
	n3 = 0;
	for (i = 0; i < g_nplace; i++)
		if (g_place[i].kind == 'O' && atol(g_place[i].cat) == cat && (city < 0 || g_place[i].parent == city))
			l3[n3++] = g_place[i].id;
	return n3 ? JNI_TRUE : JNI_FALSE;
}

J(void, gowhere_theme_ThemeMapListActivity04, FreeRichPOIInfo) { n3 = 0; }
J(jint, gowhere_theme_ThemeMapListActivity04, GetRpInfoCount) { return n3; }
J(jint, gowhere_theme_ThemeMapListActivity04, GetRichPOIID, jint i) { return i >= 0 && i < n3 ? (jint)l3[i] : -1; }

J(jstring, gowhere_theme_ThemeMapListActivity04, GetRpInfoName, jint i)
{
	place_t *p = i >= 0 && i < n3 ? place_by_id(l3[i]) : NULL;
	return jstr(env, p ? p->name : "");
}

/* ThemeMapShowImageActivity: (list index, rich POI id). */
J(jint, gowhere_theme_ThemeMapShowImageActivity, GetRichPoiMediaCount, jint id) { return place_by_id(id) ? 1 : 0; }
J(jbyteArray, gowhere_theme_ThemeMapShowImageActivity, GetRichPoiMediaIndexInfo, jint id, jint i) { return make_png(env, 0x3080c0); }
J(jboolean, gowhere_theme_ThemeMapShowImageActivity, FreeRichPoiMedia) { return JNI_TRUE; }

J(jstring, gowhere_theme_ThemeMapShowImageActivity, GetRichPoiText, jint index, jint id)
{
	char b[512];
	place_t *p = place_by_id(id);
	if (!p)
		return jstr(env, "");
	snprintf(b, sizeof b, "%s\n%s\n%s", p->name, p->addr, p->phone);
	return jstr(env, b);
}

J(jobject, gowhere_theme_ThemeMapShowImageActivity, GetRichPoiParcel, jint index, jint id)
{
	place_t *p = place_by_id(id);
	return p ? new_poi(env, p, NULL) : NULL;
}
