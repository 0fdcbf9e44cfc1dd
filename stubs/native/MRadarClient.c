/*
 * Stand-in for the native recognition client library MRadarClient (nativemethod/NativeMRadarClient).
 * The recognition service behind it is not rebuilt: this matches what it hears against a small local
 * catalog. Each track there is <id>.json (one track object) and <id>.pcm (8 kHz 16-bit mono clip).
 * A track is recognized once the opening bytes of its clip appear in the heard audio. The catalog
 * folder is $MRADAR_CATALOG, else stubs/catalog relative to the working directory.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>

#define MAX_TRACKS 32
#define HEAD 512		/* opening bytes of a clip that must be heard */
#define RESULT_READY 2	/* non-zero: a result is ready, the caller stops feeding */

static struct {
	char json[1024];
	unsigned char head[HEAD];
	int matched;
} tracks[MAX_TRACKS];
static int ntracks;

static unsigned char *heard;
static long heard_len, heard_cap;

static void load_catalog(void)
{
	const char *dir = getenv("MRADAR_CATALOG");
	char path[1024];
	DIR *d;
	struct dirent *e;

	if (dir == NULL || *dir == 0)
		dir = "stubs/catalog";
	ntracks = 0;
	d = opendir(dir);
	if (d == NULL)
		return;
	while ((e = readdir(d)) != NULL && ntracks < MAX_TRACKS) {
		size_t n = strlen(e->d_name), len;
		FILE *f;

		if (n < 5 || strcmp(e->d_name + n - 4, ".pcm") != 0)
			continue;
		snprintf(path, sizeof(path), "%s/%s", dir, e->d_name);
		f = fopen(path, "rb");
		if (f == NULL)
			continue;
		len = fread(tracks[ntracks].head, 1, HEAD, f);
		fclose(f);
		snprintf(path, sizeof(path), "%s/%.*sjson", dir, (int) (n - 3), e->d_name);
		f = fopen(path, "rb");
		if (f == NULL || len < HEAD) {
			if (f != NULL)
				fclose(f);
			continue;
		}
		len = fread(tracks[ntracks].json, 1, sizeof(tracks[ntracks].json) - 1, f);
		fclose(f);
		while (len > 0 && (tracks[ntracks].json[len - 1] == '\n' || tracks[ntracks].json[len - 1] == '\r'
				|| tracks[ntracks].json[len - 1] == ' '))
			len--;
		tracks[ntracks].json[len] = 0;
		tracks[ntracks].matched = 0;
		ntracks++;
	}
	closedir(d);
}

static void reset(void)
{
	int i;

	heard_len = 0;
	for (i = 0; i < ntracks; i++)
		tracks[i].matched = 0;
}

JNIEXPORT jint JNICALL Java_com_brirebex_musicclient_nativemethod_NativeMRadarClient_init(JNIEnv *env, jobject obj,
		jstring ver, jstring appId, jshort rate, jbyte type, jstring region)
{
	load_catalog();
	reset();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brirebex_musicclient_nativemethod_NativeMRadarClient_start(JNIEnv *env, jobject obj)
{
	if (ntracks == 0)
		load_catalog();
	reset();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brirebex_musicclient_nativemethod_NativeMRadarClient_recognize(JNIEnv *env,
		jobject obj, jbyteArray buf, jint len)
{
	long from = heard_len > HEAD ? heard_len - HEAD + 1 : 0, p;
	int i, found = 0;

	if (len <= 0)
		return 0;
	if (heard_len + len > heard_cap) {
		unsigned char *grown = realloc(heard, heard_len + len + 65536);

		if (grown == NULL)
			return -1;
		heard = grown;
		heard_cap = heard_len + len + 65536;
	}
	(*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *) heard + heard_len);
	heard_len += len;
	for (i = 0; i < ntracks; i++) {
		for (p = from; !tracks[i].matched && p + HEAD <= heard_len; p++)
			if (memcmp(heard + p, tracks[i].head, HEAD) == 0)
				tracks[i].matched = 1;
		found |= tracks[i].matched;
	}
	return found ? RESULT_READY : 0;
}

JNIEXPORT jint JNICALL Java_com_brirebex_musicclient_nativemethod_NativeMRadarClient_stop(JNIEnv *env, jobject obj)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brirebex_musicclient_nativemethod_NativeMRadarClient_cancel(JNIEnv *env, jobject obj)
{
	reset();
	return 0;
}

/* Every matched track's object in an array, or the service's no-result answer (errorcode 10002). */
JNIEXPORT jstring JNICALL Java_com_brirebex_musicclient_nativemethod_NativeMRadarClient_getResult(JNIEnv *env,
		jobject obj)
{
	char out[MAX_TRACKS * 1024 + 64] = "[";
	int i;

	for (i = 0; i < ntracks; i++) {
		if (!tracks[i].matched)
			continue;
		if (out[1] != 0)
			strcat(out, ",");
		strcat(out, tracks[i].json);
	}
	if (out[1] == 0)
		strcat(out, "{\"errorcode\":10002,\"error\":\"no result\"}");
	strcat(out, "]");
	return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_com_brirebex_musicclient_nativemethod_NativeMRadarClient_release(JNIEnv *env, jobject obj)
{
	reset();
	free(heard);
	heard = NULL;
	heard_cap = 0;
}
