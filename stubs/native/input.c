/*
 * Stand-in for the maker's handwriting recogniser and pinyin input (libhwrecong / libpinyin).
 * Pinyin: a small syllable table; candidates for the typed syllable (or the syllables it
 * starts) go back through GetSingleSearchResult, then RefreshSearchRusult gets the letters
 * that can follow. Handwriting: no recognition; offers common characters, the first chosen by
 * the number of strokes drawn.
 */
#include <ctype.h>
#include "common.h"

static const char *py[][2] = {
	{ "an", "安按岸" }, { "ba", "八把巴" }, { "bei", "北被背" }, { "bu", "不步部" },
	{ "chang", "长场厂" }, { "cheng", "城成程" }, { "da", "大达打" }, { "dian", "店点电" },
	{ "dong", "东动冬" }, { "fu", "府富福" }, { "gong", "公工宫" }, { "guan", "馆关观" },
	{ "guang", "广光" }, { "hai", "海还" }, { "hang", "杭行航" }, { "he", "河和合" },
	{ "hu", "湖户虎" }, { "hua", "花华化" }, { "jia", "家加佳" }, { "jie", "街接节" },
	{ "jing", "京经景" }, { "jiu", "酒九旧" }, { "lu", "路鲁陆" }, { "men", "门们" },
	{ "min", "民敏" }, { "nan", "南男难" }, { "ping", "平评" }, { "qiao", "桥乔" },
	{ "ren", "人仁" }, { "shan", "山善" }, { "shang", "上商尚" }, { "shen", "深神身" },
	{ "shi", "市石时" }, { "shui", "水" }, { "tian", "天田" }, { "wang", "王望网" },
	{ "xi", "西喜希" }, { "xin", "新心" }, { "yuan", "园院元" }, { "zhan", "站展" },
	{ "zhong", "中钟重" }, { "zhou", "州周洲" },
};
#define NPY (int)(sizeof py / sizeof py[0])

J(void, gowhere_InputNameActivity, Pinyin, jstring spell)
{
	char s[64], next[27] = "";
	int i, k, exact = 0;
	cstr(env, spell, s, sizeof s);
	for (i = 0; s[i]; i++)
		s[i] = (char)tolower((unsigned char)s[i]);
	k = (int)strlen(s);
	for (i = 0; i < NPY; i++)
		exact |= !strcmp(py[i][0], s);
	for (i = 0; i < NPY; i++) {
		char c;
		if (strncmp(py[i][0], s, k))
			continue;
		if (!exact || !strcmp(py[i][0], s))
			jcall(env, thiz, "GetSingleSearchResult", "(Ljava/lang/String;)V", jstr(env, py[i][1]));
		c = py[i][0][k];
		if (c && !strchr(next, c)) {
			int l = (int)strlen(next);
			next[l] = c;
			next[l + 1] = 0;
		}
	}
	jcall(env, thiz, "RefreshSearchRusult", "(Ljava/lang/String;)V", jstr(env, next));
}

J(jboolean, gowhere_InputNameActivity, HandWriteInit) { return JNI_TRUE; }
J(jboolean, gowhere_InputNameActivity, HandWriteUninit) { return JNI_TRUE; }

/* Names for tracks and routes hold at most 32 characters. */
J(jboolean, gowhere_InputNameActivity, IsOutMaxCount, jstring name)
{
	return name && (*env)->GetStringLength(env, name) > 32 ? JNI_TRUE : JNI_FALSE;
}

/* pts: (x,y) shorts; (-1,0) ends a stroke, (-1,-1) the character. */
J(jboolean, gowhere_HandWriteView, HandWriteRecognizeEx, jshortArray pts, jlong n, jintArray out, jlong outn)
{
	static const jint cand[] = { 0x4e00, 0x5341, 0x53e3, 0x4e2d, 0x7530, 0x4eba, 0x5927, 0x5c71, 0x6c34 };
	jint res[9];
	jshort *p;
	int i, strokes = 0, len, m;
	if (!pts || !out)
		return JNI_FALSE;
	len = (*env)->GetArrayLength(env, pts);
	if (n < len)
		len = (int)n;
	p = (*env)->GetShortArrayElements(env, pts, NULL);
	for (i = 0; i + 1 < len; i += 2)
		if (p[i] == -1 && p[i + 1] == 0)
			strokes++;
	(*env)->ReleaseShortArrayElements(env, pts, p, JNI_ABORT);
	m = (*env)->GetArrayLength(env, out);
	if (outn < m)
		m = (int)outn;
	if (m > 9)
		m = 9;
	for (i = 0; i < m; i++)
		res[i] = cand[(i + (strokes > 0 ? strokes - 1 : 0)) % 9];
	(*env)->SetIntArrayRegion(env, out, 0, m, res);
	return JNI_TRUE;
}
