/*
 * Stand-in for Vector's BLF reading library (binlog), which can't be had here.
 * It declares only what blfLogReader calls: opening a BLF file, peeking at, reading and
 * skipping its objects one by one, and closing it. Written from that caller and from
 * ../shared/blf-format.md; all numbers in a BLF file are little-endian, as on the hosts
 * it is built for.
 */
#ifndef BINLOG_H
#define BINLOG_H

#include <stddef.h>
#include <stdint.h>

typedef void *HANDLE;
typedef int BOOL;
typedef uint8_t BYTE;
typedef uint16_t WORD;
typedef uint32_t DWORD;
typedef uint64_t ULONGLONG;
typedef const char *LPCSTR;

#ifndef TRUE
#define TRUE 1
#define FALSE 0
#endif

/** Access mode of BLCreateFile; this stand-in only reads. */
#define GENERIC_READ 0x80000000u
/** Returned by BLCreateFile when the file can't be opened or is no BLF file */
#define BLINVALID_HANDLE_VALUE ((HANDLE)-1)

/** "LOBJ", the first four bytes of every object */
#define BL_OBJ_SIGNATURE 0x4A424F4Cu

/** Object types */
#define BL_OBJ_TYPE_CAN_MESSAGE 1
#define BL_OBJ_TYPE_LOG_CONTAINER 10
#define BL_OBJ_TYPE_CAN_MESSAGE2 86

/** Timestamp units, from the object flags */
#define BL_OBJ_FLAG_TIME_TEN_MICS 1
#define BL_OBJ_FLAG_TIME_ONE_NANS 2

/** Base header that every object starts with */
typedef struct {
	DWORD signature;
	WORD headerSize;
	WORD headerVersion;
	DWORD objectSize;
	DWORD objectType;
} VBLObjectHeaderBase;

/** Object header, version 1; a version 2 header is handed on in this form */
typedef struct {
	VBLObjectHeaderBase base;
	DWORD flags;
	WORD clientIndex;
	WORD objectVersion;
	ULONGLONG timeStamp;
} VBLObjectHeader;

/** CAN message (types 1 and 86; the further fields of type 86 are not read) */
typedef struct {
	VBLObjectHeader header;
	WORD channel;
	BYTE flags;
	BYTE dlc;
	DWORD id;
	BYTE data[8];
} VBLCANMessage;

HANDLE BLCreateFile(LPCSTR path, DWORD access);
BOOL BLPeekObject(HANDLE file, VBLObjectHeaderBase *base);
BOOL BLReadObjectSecure(HANDLE file, VBLObjectHeaderBase *base, size_t size);
BOOL BLSkipObject(HANDLE file, VBLObjectHeaderBase *base);
BOOL BLCloseHandle(HANDLE file);

#endif
