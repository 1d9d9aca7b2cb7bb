/*
 * Stand-in for the maker's native map engine: start-up, paths, versions and map info.
 * InitMapPath keeps the storage root (PATH_SDCARD; map files live under <root>/Gou).
 * GetMapVersion6 reads the "[map]" version of <root>/Gou/map/sw.ver, else <root>/Gou/sw.ver,
 * cut to six dot parts; with no such file it returns "". GetMapVersion gives the installed
 * nation map's version (<root>/Gou/map/sw.ver, three parts) and "" without a nation map.
 * InitMainMap always succeeds: the stand-in needs no map data.
 */
#include <ctype.h>
#include "common.h"

static char g_rec[512];

JS(void, android_tools_TeltelioTools, InitMapPath, jstring sd, jstring flag)
{
	cstr(env, sd, g.sd, sizeof g.sd);
}

JS(jboolean, android_tools_TeltelioTools, InitMainMap, jboolean hd, jboolean nation)
{
	g.nation = nation;
	places_load();
	return JNI_TRUE;
}

JS(jboolean, android_tools_TeltelioTools, IsNationMapLoad)
{
	return g.nation ? JNI_TRUE : JNI_FALSE;
}

JS(void, android_tools_TeltelioTools, InitWriteRecPath, jstring path)
{
	cstr(env, path, g_rec, sizeof g_rec);
}

JS(void, android_tools_TeltelioTools, FreeWriteRecPath)
{
	g_rec[0] = 0;
}

JS(void, android_tools_TeltelioTools, FreeAllMap)
{
}

JS(void, android_tools_TeltelioTools, OpenLogcat, jboolean on)
{
}

/* The line after "[map]" in file, cut to parts dot-separated parts; 0 when absent. */
static int map_ver(const char *file, int parts, char *out, int n)
{
	char line[256];
	int found = 0;
	FILE *f = fopen(file, "r");
	if (!f)
		return 0;
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (!strcmp(line, "[map]")) {
			if (fgets(line, sizeof line, f)) {
				char *p = line;
				int k = 0;
				line[strcspn(line, "\r\n")] = 0;
				for (; *p; p++)
					if (*p == '.' && ++k == parts)
						*p = 0;
				snprintf(out, n, "%s", line);
				found = out[0] != 0;
			}
			break;
		}
	}
	fclose(f);
	return found;
}

static jstring map_version(JNIEnv *env, int parts)
{
	char f[640], v[256] = "";
	snprintf(f, sizeof f, "%s/Gou/map/sw.ver", g.sd);
	if (!map_ver(f, parts, v, sizeof v)) {
		snprintf(f, sizeof f, "%s/Gou/sw.ver", g.sd);
		map_ver(f, parts, v, sizeof v);
	}
	return jstr(env, v);
}

JS(jstring, android_tools_TeltelioTools, GetMapVersion)
{
	char f[640], v[256] = "";
	snprintf(f, sizeof f, "%s/Gou/map/sw.ver", g.sd);
	map_ver(f, 3, v, sizeof v);
	return jstr(env, v);
}

JS(jstring, android_tools_TeltelioTools, GetMapVersion6)
{
	return map_version(env, 6);
}

/* Fields 1..5: production, press, ISBN, digital map, publish date. */
JS(jstring, android_tools_TeltelioTools, GetMapInfo, jboolean nation, jint i)
{
	static const char *info[] = { "", "Stand-in map data", "Stand-in press", "-", "Stand-in digital map", "-" };
	return jstr(env, i >= 1 && i <= 5 ? info[i] : "");
}

/* Speed-camera data version: the first line of <root>/Gou/automap.rpi when it is short
 * printable text, else null (no data). */
JS(jstring, android_tools_TeltelioTools, GetAlarmVersion)
{
	char f[640], line[64];
	FILE *fp;
	int i;
	snprintf(f, sizeof f, "%s/Gou/automap.rpi", g.sd);
	if (!(fp = fopen(f, "r")))
		return NULL;
	if (!fgets(line, sizeof line, fp))
		line[0] = 0;
	fclose(fp);
	line[strcspn(line, "\r\n")] = 0;
	for (i = 0; line[i]; i++)
		if (!isprint((unsigned char)line[i]))
			return NULL;
	return line[0] ? jstr(env, line) : NULL;
}

JS(void, android_jni_JniMainGroup, MapDataStartRefreshData)
{
}

JS(void, android_jni_JniMainGroup, MapDataEndRefreshData)
{
}

J(void, android_map_NavigateMapService, InitMainGroup, jboolean a, jboolean b, jboolean c)
{
	places_load();
}
