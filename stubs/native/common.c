/*
 * Stand-in for the maker's native map engine (renderer, router, search over map data).
 * Shared helpers: engine state, the place list read from places.tsv, JNI string/object
 * builders, distances and bearings, plain map frames and a tiny PNG, and Java callbacks.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdarg.h>
#include <pthread.h>
#include "common.h"

engine_t g = { .cx = DEF_LON, .cy = DEF_LAT };
jobject g_ui, g_navi;
place_t g_place[MAXPLACE];
int g_nplace;

/* ---- place list ----
 * places.tsv is looked for, in order, at $TELTELIO_PLACES, next to this library's source
 * folder (<lib dir>/../../stubs/native/places.tsv, i.e. from target/native/), at
 * stubs/native/places.tsv under the current directory, and at <sd>/Gou/places.tsv. */
static FILE *open_places(void)
{
	char p[1024];
	Dl_info di;
	FILE *f = NULL;
	const char *e = getenv("TELTELIO_PLACES");
	if (e && (f = fopen(e, "r")))
		return f;
	if (dladdr((void *)open_places, &di) && di.dli_fname) {
		const char *s = strrchr(di.dli_fname, '/');
		if (s) {
			snprintf(p, sizeof p, "%.*s/../../stubs/native/places.tsv", (int)(s - di.dli_fname), di.dli_fname);
			if ((f = fopen(p, "r")))
				return f;
		}
	}
	if ((f = fopen("stubs/native/places.tsv", "r")))
		return f;
	snprintf(p, sizeof p, "%s/Gou/places.tsv", g.sd);
	return fopen(p, "r");
}

static void field(char **s, char *out, int n)
{
	char *t = strchr(*s, '\t');
	int len = t ? (int)(t - *s) : (int)strcspn(*s, "\r\n");
	if (len >= n)
		len = n - 1;
	memcpy(out, *s, len);
	out[len] = 0;
	*s = t ? t + 1 : *s + strlen(*s);
}

/* Columns: kind id parent x y name spell category road address phone ('#' starts a comment). */
void places_load(void)
{
	static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
	char line[1024], tmp[32];
	FILE *f;
	int n = 0;
	if (g_nplace > 0)
		return;
	pthread_mutex_lock(&mu);
	if (g_nplace > 0 || !(f = open_places())) {
		pthread_mutex_unlock(&mu);
		return;
	}
	while (fgets(line, sizeof line, f) && n < MAXPLACE) {
		place_t *p = &g_place[n];
		char *s = line;
		if (line[0] == '#' || (unsigned char)line[0] < ' ')
			continue;
		memset(p, 0, sizeof *p);
		field(&s, tmp, sizeof tmp); p->kind = tmp[0];
		field(&s, tmp, sizeof tmp); p->id = atol(tmp);
		field(&s, tmp, sizeof tmp); p->parent = atol(tmp);
		field(&s, tmp, sizeof tmp); p->x = atol(tmp);
		field(&s, tmp, sizeof tmp); p->y = atol(tmp);
		field(&s, p->name, sizeof p->name);
		field(&s, p->spell, sizeof p->spell);
		field(&s, p->cat, sizeof p->cat);
		field(&s, p->road, sizeof p->road);
		field(&s, p->addr, sizeof p->addr);
		field(&s, p->phone, sizeof p->phone);
		n++;
	}
	fclose(f);
	g_nplace = n;
	pthread_mutex_unlock(&mu);
}

place_t *place_by_id(long id)
{
	int i;
	places_load();
	for (i = 0; i < g_nplace; i++)
		if (g_place[i].id == id)
			return &g_place[i];
	return NULL;
}

/* Nearest city to a point, or -1 when the list has none. */
long city_of_pt(long x, long y)
{
	int i;
	long best = -1;
	double bd = 1e30;
	places_load();
	for (i = 0; i < g_nplace; i++) {
		double d;
		if (g_place[i].kind != 'C')
			continue;
		d = dist_m(x, y, g_place[i].x, g_place[i].y);
		if (d < bd) {
			bd = d;
			best = g_place[i].id;
		}
	}
	return best;
}

/* ---- strings and objects ---- */
/* A multi-byte character cut short at the end (by a full buffer) is dropped. */
jstring jstr(JNIEnv *env, const char *s)
{
	int n, i, need;
	if (!s)
		s = "";
	n = (int)strlen(s);
	for (i = n - 1; i >= 0 && i > n - 4 && ((unsigned char)s[i] & 0xc0) == 0x80; i--)
		;
	if (i >= 0 && ((unsigned char)s[i] & 0xc0) == 0xc0) {
		need = ((unsigned char)s[i] & 0xe0) == 0xc0 ? 2 : ((unsigned char)s[i] & 0xf0) == 0xe0 ? 3 : 4;
		if (n - i < need) {
			char *t = strndup(s, i);
			jstring r = t ? (*env)->NewStringUTF(env, t) : NULL;
			free(t);
			return r;
		}
	}
	return (*env)->NewStringUTF(env, s);
}

char *cstr(JNIEnv *env, jstring js, char *buf, int n)
{
	buf[0] = 0;
	if (js) {
		const char *s = (*env)->GetStringUTFChars(env, js, NULL);
		if (s) {
			snprintf(buf, n, "%s", s);
			(*env)->ReleaseStringUTFChars(env, js, s);
		}
	}
	return buf;
}

jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...)
{
	jobject o = NULL;
	va_list ap;
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m;
	if (!c) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	m = (*env)->GetMethodID(env, c, "<init>", sig);
	if (m) {
		va_start(ap, sig);
		o = (*env)->NewObjectV(env, c, m, ap);
		va_end(ap);
	} else {
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, c);
	return o;
}

jobject new_poi_raw(JNIEnv *env, long id, long city, long x, long y, const char *name, const char *addr)
{
	return new_object(env, "com/teltelio/android/parcel/POIParcel",
		"(JJJJJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;F)V",
		(jlong)id, (jlong)city, (jlong)0, (jlong)x, (jlong)y, jstr(env, name), jstr(env, addr),
		jstr(env, ""), jstr(env, ""), (jdouble)0);
}

/* match: per-character mask of the name ('1' = matched), or NULL. */
jobject new_poi(JNIEnv *env, const place_t *p, const char *match)
{
	int child = 0, i;
	long city = p->kind == 'O' || p->kind == 'R' ? p->parent : p->id;
	for (i = 0; i < g_nplace; i++)
		if (g_place[i].parent == p->id)
			child++;
	return new_object(env, "com/teltelio/android/parcel/POIParcel",
		"(JJJJJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;F)V",
		(jlong)p->id, (jlong)city, (jlong)child, (jlong)p->x, (jlong)p->y, jstr(env, p->name),
		jstr(env, p->addr), jstr(env, p->phone), jstr(env, match ? match : ""), (jdouble)0);
}

jobject new_wpt(JNIEnv *env, double x, double y, const char *name)
{
	return new_object(env, "com/teltelio/android/parcel/WayPointParcel", "(DDLjava/lang/String;)V",
		x, y, jstr(env, name));
}

jobject new_llscale(JNIEnv *env, int scale, long x, long y)
{
	return new_object(env, "com/teltelio/android/parcel/LLScaleParcel", "(IJJ)V", (jint)scale, (jlong)x, (jlong)y);
}

/* ---- geometry ---- */
double dist_m(long x1, long y1, long x2, long y2)
{
	double la1 = y1 / 1e5 * M_PI / 180, la2 = y2 / 1e5 * M_PI / 180;
	double dla = la2 - la1, dlo = (x2 - x1) / 1e5 * M_PI / 180;
	double a = sin(dla / 2) * sin(dla / 2) + cos(la1) * cos(la2) * sin(dlo / 2) * sin(dlo / 2);
	return 2 * 6371000.0 * atan2(sqrt(a), sqrt(1 - a));
}

/* Degrees clockwise from north, 0..360. */
double bearing(long x1, long y1, long x2, long y2)
{
	double la1 = y1 / 1e5 * M_PI / 180, la2 = y2 / 1e5 * M_PI / 180, dlo = (x2 - x1) / 1e5 * M_PI / 180;
	double b = atan2(sin(dlo) * cos(la2), cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dlo)) * 180 / M_PI;
	return b < 0 ? b + 360 : b;
}

/* ---- pictures ----
 * A frame is a plain background whose shade follows the scale and position, with a red cross
 * at the centre. Bytes per pixel: A,R,G,B (an int read big-endian is ARGB). */
jbyteArray make_frame(JNIEnv *env, int w, int h, int scale, long cx, long cy, unsigned rgb)
{
	jbyteArray arr;
	unsigned char *b;
	long n, i;
	int x, y, t;
	if (w <= 0 || h <= 0)
		w = h = 1;
	n = (long)w * h * 4;
	arr = (*env)->NewByteArray(env, (jsize)n);
	if (!arr || !(b = malloc(n)))
		return arr;
	rgb ^= (unsigned)((scale * 7 + (cx / 1000) + (cy / 1000)) & 0x0f) * 0x010101u;
	for (i = 0; i < n; i += 4) {
		b[i] = 0xff;
		b[i + 1] = rgb >> 16;
		b[i + 2] = rgb >> 8;
		b[i + 3] = rgb;
	}
	for (t = -8; t <= 8; t++) {
		x = w / 2 + t;
		y = h / 2 + t;
		if (x >= 0 && x < w) {
			i = ((long)(h / 2) * w + x) * 4;
			b[i + 1] = 0xff; b[i + 2] = 0; b[i + 3] = 0;
		}
		if (y >= 0 && y < h) {
			i = ((long)y * w + w / 2) * 4;
			b[i + 1] = 0xff; b[i + 2] = 0; b[i + 3] = 0;
		}
	}
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (jbyte *)b);
	free(b);
	return arr;
}

static unsigned long crc32(const unsigned char *p, int n)
{
	unsigned long c = 0xffffffffUL;
	int k;
	while (n--) {
		c ^= *p++;
		for (k = 0; k < 8; k++)
			c = (c >> 1) ^ (0xedb88320UL & (0UL - (c & 1)));
	}
	return c ^ 0xffffffffUL;
}

static void be32(unsigned char *p, unsigned long v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

/* A valid 1x1 RGB PNG of the given colour (zlib stored block, Adler-32 and CRCs computed). */
jbyteArray make_png(JNIEnv *env, unsigned rgb)
{
	static const unsigned char head[] = { 0x89, 'P', 'N', 'G', 13, 10, 26, 10,
		0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0 };
	unsigned char b[80], *q;
	unsigned long a1 = 1, a2 = 0;
	int i, n;
	jbyteArray arr;
	memcpy(b, head, sizeof head);
	be32(b + 29, crc32(b + 12, 17));
	q = b + 33;
	be32(q, 15);
	memcpy(q + 4, "IDAT", 4);
	q[8] = 0x78; q[9] = 0x01;		/* zlib header */
	q[10] = 1; q[11] = 4; q[12] = 0; q[13] = 0xfb; q[14] = 0xff;	/* final stored block, 4 bytes */
	q[15] = 0; q[16] = rgb >> 16; q[17] = rgb >> 8; q[18] = rgb;	/* filter 0 + pixel */
	for (i = 15; i < 19; i++) {
		a1 = (a1 + q[i]) % 65521;
		a2 = (a2 + a1) % 65521;
	}
	be32(q + 19, (a2 << 16) | a1);
	be32(q + 23, crc32(q + 4, 19));
	q += 27;
	memcpy(q, "\0\0\0\0IEND\xae\x42\x60\x82", 12);
	n = (int)(q + 12 - b);
	arr = (*env)->NewByteArray(env, n);
	if (arr)
		(*env)->SetByteArrayRegion(env, arr, 0, n, (jbyte *)b);
	return arr;
}

/* ---- callbacks into Java ---- */
int jhas(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass c;
	jmethodID m;
	if (!obj)
		return 0;
	c = (*env)->GetObjectClass(env, obj);
	m = (*env)->GetMethodID(env, c, name, sig);
	if (!m)
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, c);
	return m != NULL;
}

void jcall(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jclass c;
	jmethodID m;
	va_list ap;
	if (!obj)
		return;
	c = (*env)->GetObjectClass(env, obj);
	m = (*env)->GetMethodID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	if (!m) {
		(*env)->ExceptionClear(env);
		return;
	}
	va_start(ap, sig);
	(*env)->CallVoidMethodV(env, obj, m, ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

void keep_ref(JNIEnv *env, jobject *slot, jobject obj)
{
	if (*slot && obj && (*env)->IsSameObject(env, *slot, obj))
		return;
	if (*slot)
		(*env)->DeleteGlobalRef(env, *slot);
	*slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}
