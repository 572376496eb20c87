/*
 * Native part of LogBlockManagement: reads a whole ASC or BLF log file into rows of text,
 * each with its timestamp where it has one, and hands them to the applet by handle.
 * BLF files are read through the binlog library.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#include "binlog.h"

/** Action results, as in ExtNavigationApplet */
#define NO_ACTION 0
#define ACTION_DONE 1
#define ERROR_ACTION -1

/** Files that can be open at once */
#define MAX_LOGS 1024

/** Rows of an opened log file */
typedef struct {
	char **lines;
	/** Timestamp of each row in seconds, where hasTime is set */
	double *times;
	char *hasTime;
	int count;
	int cap;
} LogFile;

/** Opened log files; the handle is the index */
static LogFile *logs[MAX_LOGS];

/**
 * Add a row to a log file
 */
static void addRow(LogFile *log, const char *text, int hasTime, double time) {
	if (log->count == log->cap) {
		log->cap = log->cap ? 2 * log->cap : 256;
		log->lines = realloc(log->lines, log->cap * sizeof(char *));
		log->times = realloc(log->times, log->cap * sizeof(double));
		log->hasTime = realloc(log->hasTime, log->cap);
	}
	log->lines[log->count] = strdup(text);
	log->times[log->count] = time;
	log->hasTime[log->count] = (char)hasTime;
	log->count++;
}

/**
 * Free a log file and its rows
 */
static void freeLog(LogFile *log) {
	int i;
	for (i = 0; i < log->count; i++) {
		free(log->lines[i]);
	}
	free(log->lines);
	free(log->times);
	free(log->hasTime);
	free(log);
}

/**
 * Read the timestamp that an ASC line starts with
 * @return 1 when the line's first word is a number
 */
static int parseTime(const char *line, double *time) {
	char *end;
	while (*line == ' ' || *line == '\t') {
		line++;
	}
	if (!isdigit((unsigned char)*line) && *line != '.' && *line != '-' && *line != '+') {
		return 0;
	}
	*time = strtod(line, &end);
	return end != line && (*end == '\0' || isspace((unsigned char)*end));
}

/**
 * Read an ASC file: every text line is a row
 * @return 0 when it can't be opened or holds no text
 */
static int readAsc(const char *path, LogFile *log) {
	char *line = NULL;
	size_t size = 0;
	ssize_t len;
	double time = 0;
	int ok = 1;
	int hasTime;
	FILE *file = fopen(path, "rb");
	if (file == NULL) {
		return 0;
	}
	while (ok && (len = getline(&line, &size, file)) >= 0) {
		ok = strlen(line) == (size_t)len;
		while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r')) {
			line[--len] = '\0';
		}
		hasTime = parseTime(line, &time);
		addRow(log, line, hasTime, time);
	}
	free(line);
	fclose(file);
	return ok;
}

/**
 * Add a CAN frame as a row laid out like an ASC CAN event line
 */
static void addCanRow(LogFile *log, const VBLCANMessage *msg) {
	char text[128];
	char id[16];
	int n, i;
	double time = (double)msg->header.timeStamp
		/ ((msg->header.flags & BL_OBJ_FLAG_TIME_ONE_NANS) ? 1e9 : 1e5);
	if (msg->id & 0x80000000u) {
		snprintf(id, sizeof(id), "%Xx", msg->id & 0x1FFFFFFFu);
	} else {
		snprintf(id, sizeof(id), "%X", msg->id);
	}
	n = snprintf(text, sizeof(text), "%11.6f %d  %-15s %s   ", time, msg->channel, id,
			(msg->flags & 0x01) ? "Tx" : "Rx");
	if (msg->flags & 0x80) {
		snprintf(text + n, sizeof(text) - n, "r");
	} else {
		n += snprintf(text + n, sizeof(text) - n, "d %d", msg->dlc);
		for (i = 0; i < msg->dlc && i < 8; i++) {
			n += snprintf(text + n, sizeof(text) - n, " %02X", msg->data[i]);
		}
	}
	addRow(log, text, 1, time);
}

/**
 * Read a BLF file: every CAN frame is a row, other objects are skipped
 * @return 0 when it can't be opened or is no BLF file
 */
static int readBlf(const char *path, LogFile *log) {
	VBLObjectHeaderBase base;
	VBLCANMessage msg;
	HANDLE file = BLCreateFile(path, GENERIC_READ);
	if (file == BLINVALID_HANDLE_VALUE) {
		return 0;
	}
	while (BLPeekObject(file, &base)) {
		if (base.objectType == BL_OBJ_TYPE_CAN_MESSAGE
				|| base.objectType == BL_OBJ_TYPE_CAN_MESSAGE2) {
			memset(&msg, 0, sizeof(msg));
			if (!BLReadObjectSecure(file, &msg.header.base, sizeof(msg))) {
				break;
			}
			addCanRow(log, &msg);
		} else if (!BLSkipObject(file, &base)) {
			break;
		}
	}
	BLCloseHandle(file);
	return 1;
}

/**
 * Return the log file of a handle, or NULL when the handle is not open
 */
static LogFile *getLog(jint handle) {
	return (handle >= 0 && handle < MAX_LOGS) ? logs[handle] : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_LogBlockManagement_getSupportedFiletypes(JNIEnv *env,
		jclass cls) {
	jobjectArray types = (*env)->NewObjectArray(env, 2,
			(*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, types, 0, (*env)->NewStringUTF(env, ".blf"));
	(*env)->SetObjectArrayElement(env, types, 1, (*env)->NewStringUTF(env, ".asc"));
	return types;
}

JNIEXPORT jint JNICALL Java_LogBlockManagement_openLog(JNIEnv *env, jclass cls,
		jstring filePath, jintArray fileHandle, jintArray fileSize) {
	jint handle = -1;
	jint size = 0;
	int ok = 0;
	const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
	const char *ext = strrchr(path, '.');
	LogFile *log = calloc(1, sizeof(LogFile));
	if (ext != NULL && strcasecmp(ext, ".asc") == 0) {
		ok = readAsc(path, log);
	} else if (ext != NULL && strcasecmp(ext, ".blf") == 0) {
		ok = readBlf(path, log);
	}
	(*env)->ReleaseStringUTFChars(env, filePath, path);
	if (ok) {
		for (handle = 0; handle < MAX_LOGS && logs[handle] != NULL; handle++) {
		}
		ok = handle < MAX_LOGS;
	}
	if (ok) {
		logs[handle] = log;
		size = log->count;
	} else {
		freeLog(log);
		handle = -1;
	}
	(*env)->SetIntArrayRegion(env, fileHandle, 0, 1, &handle);
	(*env)->SetIntArrayRegion(env, fileSize, 0, 1, &size);
	return ok ? ACTION_DONE : ERROR_ACTION;
}

JNIEXPORT jstring JNICALL Java_LogBlockManagement_getLogLine(JNIEnv *env, jclass cls,
		jint fileHandle, jint index) {
	LogFile *log = getLog(fileHandle);
	const char *line = (log != NULL && index >= 0 && index < log->count) ? log->lines[index] : "";
	size_t i, len = strlen(line);
	jstring result;
	/* bytes are taken as Latin-1, so no byte of a text file can break the string */
	jchar *chars = malloc((len + 1) * sizeof(jchar));
	for (i = 0; i < len; i++) {
		chars[i] = (unsigned char)line[i];
	}
	result = (*env)->NewString(env, chars, (jsize)len);
	free(chars);
	return result;
}

JNIEXPORT jint JNICALL Java_LogBlockManagement_findTimeStamp(JNIEnv *env, jclass cls,
		jint fileHandle, jdouble timeStamp, jintArray selLineNr) {
	LogFile *log = getLog(fileHandle);
	jint found = -1;
	int i;
	if (log == NULL) {
		return ERROR_ACTION;
	}
	for (i = 0; i < log->count; i++) {
		if (log->hasTime[i] && log->times[i] <= timeStamp) {
			found = i;
		}
	}
	if (found < 0) {
		return NO_ACTION;
	}
	(*env)->SetIntArrayRegion(env, selLineNr, 0, 1, &found);
	return ACTION_DONE;
}

JNIEXPORT void JNICALL Java_LogBlockManagement_closeLog(JNIEnv *env, jclass cls, jint fileHandle) {
	LogFile *log = getLog(fileHandle);
	if (log != NULL) {
		freeLog(log);
		logs[fileHandle] = NULL;
	}
}
