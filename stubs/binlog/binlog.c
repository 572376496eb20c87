/*
 * Stand-in for Vector's BLF reading library (binlog), which can't be had here: a small
 * working replacement with only the calls that blfLogReader makes. It reads the objects of a
 * BLF file in order, unpacking log containers (stored or zlib-compressed, through zlib) into
 * one stream, so that an object may begin in one container and end in the next.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#include "binlog.h"

#define BASE_SIZE sizeof(VBLObjectHeaderBase)
/** Base header and container header before a container's data */
#define CONTAINER_HEADER_SIZE 32
/** Where the fields of a version 2 header end; the object's own fields follow its header size */
#define HEADER_V2_SIZE 40

/** An opened BLF file */
typedef struct {
	FILE *file;
	/** Objects not read yet: unpacked container data, or an object that stood outside one */
	BYTE *buf;
	size_t len;
	size_t pos;
	/** Padding bytes still to pass after the last object */
	size_t skip;
} BLFile;

/**
 * Append bytes to the stream of objects, dropping those already read
 */
static void append(BLFile *f, const BYTE *data, size_t n) {
	if (f->pos > 0) {
		memmove(f->buf, f->buf + f->pos, f->len - f->pos);
		f->len -= f->pos;
		f->pos = 0;
	}
	f->buf = realloc(f->buf, f->len + n + 1);
	memcpy(f->buf + f->len, data, n);
	f->len += n;
}

/**
 * Read the next object of the file itself into the stream: a container's data, unpacked, or
 * the object with its padding
 * @return 0 at the end of the file or where it breaks off
 */
static int fill(BLFile *f) {
	VBLObjectHeaderBase base;
	BYTE *obj;
	int ok;
	if (fread(&base, BASE_SIZE, 1, f->file) != 1
			|| base.signature != BL_OBJ_SIGNATURE || base.objectSize < BASE_SIZE) {
		return 0;
	}
	obj = calloc(1, base.objectSize + 3);
	memcpy(obj, &base, BASE_SIZE);
	ok = base.objectSize == BASE_SIZE
		|| fread(obj + BASE_SIZE, base.objectSize - BASE_SIZE, 1, f->file) == 1;
	fseek(f->file, base.objectSize % 4, SEEK_CUR);
	if (ok && base.objectType == BL_OBJ_TYPE_LOG_CONTAINER) {
		WORD method;
		DWORD size;
		memcpy(&method, obj + BASE_SIZE, sizeof(method));
		memcpy(&size, obj + BASE_SIZE + 8, sizeof(size));
		if (base.objectSize < CONTAINER_HEADER_SIZE) {
			ok = 0;
		} else if (method == 0) {
			append(f, obj + CONTAINER_HEADER_SIZE, base.objectSize - CONTAINER_HEADER_SIZE);
		} else if (method == 2) {
			uLongf outLen = size;
			BYTE *out = malloc(size ? size : 1);
			ok = uncompress(out, &outLen, obj + CONTAINER_HEADER_SIZE,
					base.objectSize - CONTAINER_HEADER_SIZE) == Z_OK;
			if (ok) {
				append(f, out, outLen);
			}
			free(out);
		}
	} else if (ok) {
		append(f, obj, base.objectSize + base.objectSize % 4);
	}
	free(obj);
	return ok;
}

/**
 * Make the whole next object stand in the stream
 * @return the object's bytes, or NULL when there is none
 */
static const BYTE *next(BLFile *f, VBLObjectHeaderBase *base) {
	for (;;) {
		while (f->skip > 0 && f->pos < f->len) {
			f->pos++;
			f->skip--;
		}
		if (f->skip == 0 && f->len - f->pos >= BASE_SIZE) {
			memcpy(base, f->buf + f->pos, BASE_SIZE);
			if (base->signature != BL_OBJ_SIGNATURE || base->objectSize < BASE_SIZE) {
				return NULL;
			}
			if (f->len - f->pos >= base->objectSize) {
				return f->buf + f->pos;
			}
		}
		if (!fill(f)) {
			return NULL;
		}
	}
}

/**
 * Move past the object that next returned
 */
static void consume(BLFile *f, const VBLObjectHeaderBase *base) {
	f->pos += base->objectSize;
	f->skip = base->objectSize % 4;
}

HANDLE BLCreateFile(LPCSTR path, DWORD access) {
	BLFile *f;
	char signature[4];
	DWORD headerSize;
	FILE *file = access == GENERIC_READ ? fopen(path, "rb") : NULL;
	if (file == NULL) {
		return BLINVALID_HANDLE_VALUE;
	}
	if (fread(signature, 4, 1, file) != 1 || memcmp(signature, "LOGG", 4) != 0
			|| fread(&headerSize, 4, 1, file) != 1 || fseek(file, headerSize, SEEK_SET) != 0) {
		fclose(file);
		return BLINVALID_HANDLE_VALUE;
	}
	f = calloc(1, sizeof(BLFile));
	f->file = file;
	return f;
}

BOOL BLPeekObject(HANDLE file, VBLObjectHeaderBase *base) {
	return next(file, base) != NULL;
}

BOOL BLReadObjectSecure(HANDLE file, VBLObjectHeaderBase *base, size_t size) {
	VBLObjectHeaderBase b;
	const BYTE *p = next(file, &b);
	if (p == NULL) {
		return FALSE;
	}
	if (b.headerVersion == 2 && b.headerSize >= HEADER_V2_SIZE && b.objectSize >= b.headerSize) {
		/* the header in the version 1 form, followed by the object's own fields */
		VBLObjectHeader h;
		size_t body = b.objectSize - b.headerSize;
		memset(&h, 0, sizeof(h));
		h.base = b;
		h.base.headerSize = sizeof(h);
		h.base.headerVersion = 1;
		h.base.objectSize = sizeof(h) + body;
		memcpy(&h.flags, p + BASE_SIZE, sizeof(h.flags));
		memcpy(&h.objectVersion, p + BASE_SIZE + 6, sizeof(h.objectVersion));
		memcpy(&h.timeStamp, p + BASE_SIZE + 8, sizeof(h.timeStamp));
		memcpy(base, &h, size < sizeof(h) ? size : sizeof(h));
		if (size > sizeof(h)) {
			memcpy((BYTE *)base + sizeof(h), p + b.headerSize,
					size - sizeof(h) < body ? size - sizeof(h) : body);
		}
	} else {
		memcpy(base, p, size < b.objectSize ? size : b.objectSize);
	}
	consume(file, &b);
	return TRUE;
}

BOOL BLSkipObject(HANDLE file, VBLObjectHeaderBase *base) {
	if (next(file, base) == NULL) {
		return FALSE;
	}
	consume(file, base);
	return TRUE;
}

BOOL BLCloseHandle(HANDLE file) {
	BLFile *f = file;
	fclose(f->file);
	free(f->buf);
	free(f);
	return TRUE;
}
