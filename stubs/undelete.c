/*
 * Stand-in for the native recovery engine (libundelete), which reads a phone's storage;
 * here a folder stands in for the device. A table of paths: entry 0 is the device folder,
 * and every file or folder reported gets the next entry, whose index is its cluster or file_id.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static char **table;
static int tableSize;
static volatile int scanState;

static int add(char *path)
{
	table = realloc(table, (tableSize + 1) * sizeof *table);
	table[tableSize] = path;
	return tableSize++;
}

static void forget(void)
{
	while (tableSize)
		free(table[--tableSize]);
}

static int byPath(const void *a, const void *b)
{
	return strcmp(*(char *const *)a, *(char *const *)b);
}

static void call(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
	va_list args;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, self, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, sig), args);
	va_end(args);
}

/* Native type 0 takes every file; 1 photo, 2 audio, 3 video, 4 document by extension. */
static int ofType(const char *name, int type)
{
	static const char *types[] = {"", " jpg jpeg png gif bmp ", " mp3 amr wav m4a ", " mp4 3gp avi ", " pdf doc docx txt "};
	const char *dot = strrchr(name, '.');
	char ext[16];
	if (type == 0)
		return 1;
	if (type < 0 || type > 4 || !dot || strchr(dot, '/') || snprintf(ext, sizeof ext, " %s ", dot + 1) >= (int)sizeof ext)
		return 0;
	for (char *c = ext; *c; c++)
		*c = tolower((unsigned char)*c);
	return strstr(types[type], ext) != NULL;
}

/* The full paths of a folder's entries in name order, without . and .. */
static int list(const char *dir, char ***paths)
{
	struct dirent **entries;
	int n = scandir(dir, &entries, NULL, NULL), count = 0;
	*paths = malloc((n > 0 ? n : 1) * sizeof **paths);
	for (int i = 0; i < n; free(entries[i++]))
		if (strcmp(entries[i]->d_name, ".") && strcmp(entries[i]->d_name, ".."))
			asprintf(&(*paths)[count++], "%s/%s", dir, entries[i]->d_name);
	if (n >= 0)
		free(entries);
	qsort(*paths, count, sizeof **paths, byPath);
	return count;
}

/* Gathers the regular files of one type in the tree below dir. */
static void walk(const char *dir, int type, char ***files, int *count)
{
	char **paths;
	struct stat st;
	for (int i = 0, n = list(dir, &paths); i < n; i++) {
		int found = stat(paths[i], &st) == 0;
		if (found && S_ISDIR(st.st_mode))
			walk(paths[i], type, files, count);
		else if (found && S_ISREG(st.st_mode) && ofType(paths[i], type)) {
			*files = realloc(*files, (*count + 1) * sizeof **files);
			(*files)[(*count)++] = paths[i];
			continue;
		}
		free(paths[i]);
	}
	free(paths);
}

static jstring date(JNIEnv *env, time_t t)
{
	char text[32];
	strftime(text, sizeof text, "%Y-%m-%d %H:%M:%S", localtime(&t));
	return (*env)->NewStringUTF(env, text);
}

/* Copies each file of the device's WeChat tree into the folder out under its own name. */
static int weChat(JNIEnv *env, jstring out)
{
	char **files = NULL, *root, target[4096], buffer[8192];
	const char *to = (*env)->GetStringUTFChars(env, out, NULL);
	int count = 0, copied = 0;
	struct stat st;
	size_t n;
	if (stat(to, &st) != 0 || !S_ISDIR(st.st_mode) || access(to, W_OK) != 0)
		copied = -1;
	else if (tableSize) {
		asprintf(&root, "%s/com.tencent.mm", table[0]);
		walk(root, 0, &files, &count);
		free(root);
	}
	for (int i = 0; i < count; free(files[i++])) {
		snprintf(target, sizeof target, "%s/%s", to, strrchr(files[i], '/') + 1);
		FILE *in = fopen(files[i], "rb"), *copy = in ? fopen(target, "wb") : NULL;
		while (copy && (n = fread(buffer, 1, sizeof buffer, in)) > 0)
			fwrite(buffer, 1, n, copy);
		if (in)
			fclose(in);
		copied += copy && fclose(copy) == 0;
	}
	free(files);
	(*env)->ReleaseStringUTFChars(env, out, to);
	return copied;
}

/* Reports each file of one type below the device folder's sub through output_exScan. */
static void report(JNIEnv *env, jobject self, const char *sub, int type)
{
	char **files = NULL, *root;
	int count = 0;
	struct stat st;
	if (!tableSize)
		return;
	scanState = 0;
	call(env, self, "ScanPercentCallBack", "(I)V", 0);
	asprintf(&root, "%s%s", table[0], sub);
	walk(root, type, &files, &count);
	free(root);
	qsort(files, count, sizeof *files, byPath);
	for (int i = 0; i < count; i++) {
		const char *name = strrchr(files[i], '/') + 1, *dot = strrchr(name, '.');
		if (scanState != 0 || stat(files[i], &st) != 0) {
			free(files[i]);
			continue;
		}
		call(env, self, "output_exScan",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIJI)V",
			(*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, dot ? dot + 1 : ""),
			(*env)->NewStringUTF(env, files[i] + strlen(table[0])), date(env, st.st_ctime),
			date(env, st.st_mtime), type, add(files[i]), (jlong)st.st_size, 0);
		call(env, self, "ScanPercentCallBack", "(I)V", 30 + 70 * (i + 1) / count);
	}
	free(files);
}

static const char *recordFiles[] = {"contacts", "sms", "calls"};

/* Reads the device folder's file of records, one a line, fields split at '|', and calls back each. */
static int records(JNIEnv *env, jobject self, int kind)
{
	char *path, line[4096], letter[8];
	long long a, b;
	int c, d, e, at, count = 0;
	FILE *in = NULL;
	if (tableSize && asprintf(&path, "%s/%s", table[0], recordFiles[kind]) > 0) {
		in = fopen(path, "r");
		free(path);
	}
	while (in && fgets(line, sizeof line, in)) {
		char *rest = strchr(line, '|');
		at = 0;
		line[strcspn(line, "\r\n")] = 0;
		if (!rest)
			continue;
		*rest++ = 0;
		if (kind == 0) {
			for (at = 1; at < 4 && (line[at] & 0xC0) == 0x80; at++);
			snprintf(letter, sizeof letter, "%.*s", at, line);
			letter[0] = toupper((unsigned char)letter[0]);
			call(env, self, "callback_contacts", "(ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;[B)V",
				JNI_TRUE, (*env)->NewStringUTF(env, line), (*env)->NewStringUTF(env, rest),
				(*env)->NewStringUTF(env, letter), NULL);
		} else if (kind == 1 && sscanf(rest, "%lld|%d|%d|%n", &b, &c, &d, &at) >= 3 && at)
			call(env, self, "callback_sms", "(JJLjava/lang/String;II)V",
				(jlong)atoll(line), (jlong)b, (*env)->NewStringUTF(env, rest + at), c, d);
		else if (kind == 2 && sscanf(rest, "%lld|%lld|%d|%d|%d", &a, &b, &c, &d, &e) == 5)
			call(env, self, "callback_calls", "(Ljava/lang/String;JJIII)V",
				(*env)->NewStringUTF(env, line), (jlong)a, (jlong)b, c, d, e);
		else
			continue;
		count++;
	}
	if (in)
		fclose(in);
	return count;
}

#define NATIVE(type, name, ...) JNIEXPORT type JNICALL Java_com_belvalia_jni_undeleteJni_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

NATIVE(jint, setDevice, jstring device)
{
	const char *path = (*env)->GetStringUTFChars(env, device, NULL);
	DIR *dir = opendir(path);
	if (dir) {
		closedir(dir);
		forget();
		add(strdup(path));
	}
	(*env)->ReleaseStringUTFChars(env, device, path);
	if (!dir)
		call(env, self, "getAccess", "(Ljava/lang/String;)V", device);
	return dir ? 0 : -1;
}

NATIVE(void, DetachDevice, jstring device)
{
	forget();
}

NATIVE(void, getDir, jint cluster)
{
	char **paths = NULL;
	struct stat st;
	int n = cluster >= 0 && cluster < tableSize ? list(table[cluster], &paths) : 0;
	for (int i = 0; i < n; i++)
		if (stat(paths[i], &st) == 0)
			call(env, self, "output_file", "(Ljava/lang/String;IZ)V", (*env)->NewStringUTF(env, strrchr(paths[i], '/') + 1),
				add(paths[i]), (jboolean)S_ISDIR(st.st_mode));
		else
			free(paths[i]);
	free(paths);
}

NATIVE(void, exScan, jint type) { report(env, self, "", type); }
NATIVE(void, stopScan, jint i) { scanState = 1; }
NATIVE(void, SetScanState, jint state) { scanState = state; }

NATIVE(jint, read, jint idx, jlong offset, jint size, jbyteArray buffer)
{
	struct stat st;
	if (idx < 0 || idx >= tableSize || stat(table[idx], &st) != 0 || !S_ISREG(st.st_mode))
		return -1;
	FILE *in = fopen(table[idx], "rb");
	char *bytes = malloc(size > 0 ? size : 1);
	int n = in && fseeko(in, offset, SEEK_SET) == 0 ? (int)fread(bytes, 1, size, in) : -1;
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *)bytes);
	if (in)
		fclose(in);
	free(bytes);
	return n;
}

NATIVE(jint, LogicRecover, jint type)
{
	int count = 0;
	call(env, self, "ScanPercentCallBack", "(I)V", 0);
	for (int i = 0; i < 3; i++) {
		count += records(env, self, i);
		call(env, self, "ScanPercentCallBack", "(I)V", 10 * (i + 1));
	}
	return count;
}

NATIVE(void, recover_1contacts) { records(env, self, 0); }
NATIVE(void, recover_1sms) { records(env, self, 1); }
NATIVE(void, recover_1calls) { records(env, self, 2); }
NATIVE(jint, WeChatRecover, jstring out) { return weChat(env, out); }
NATIVE(void, recover_1weChat, jint i, jstring path) { report(env, self, "/com.tencent.mm", 0); weChat(env, path); }
NATIVE(void, recover_1line) { report(env, self, "/jp.naver.line.android", 0); }
NATIVE(void, recover_1whatsapp) { report(env, self, "/com.whatsapp", 0); }
NATIVE(void, recover_1snapchat) { report(env, self, "/com.snapchat.android", 0); }
NATIVE(void, recover_1facebook) { report(env, self, "/com.facebook.katana", 0); }
