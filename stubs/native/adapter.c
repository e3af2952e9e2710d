/*
 * Stand-in for the printer's native CIFS share library "adapter" (JNI side of
 * jp.calvanor.photolibrary.controller.printer.CifsLib), for tests without a printer.
 *
 * Instead of an SMB share on the printer it works over a local folder: the Java system
 * property "stub.printer.root" names the printer's storage, and each share is a subfolder
 * of it (USBSTORAGE -> <root>/USBSTORAGE, MEMORYCARD -> <root>/MEMORYCARD).
 *
 * Paths come in as UTF-16LE byte arrays ending in NULs, with backslash separators:
 * "\EPSON\2023\04\07\a.jpg" or "EPSON\2023\04\07\a.jpg" -> <root>/<share>/EPSON/2023/04/07/a.jpg.
 * They are converted to UTF-8 for the file system.
 *
 * Error codes (int results and getErrorCode()):
 *    0     ok
 *   -1     failed (bad argument, target exists, directory not empty, local-side error)
 *   -2     not found
 *   -1001  access error on the share (EACCES, EPERM, EIO, EROFS)
 *   -1100  not connected / share gone
 * init and connectStrageNative return non-zero for ok, 0 for failure.
 * File times are local time, months 1-based, seconds rounded down to even.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *          -o target/native/libadapter.so stubs/native/adapter.c
 */
#define _XOPEN_SOURCE 700

#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <time.h>
#include <unistd.h>

#define E_OK          0
#define E_FAIL       -1
#define E_NOT_FOUND  -2
#define E_ACCESS  -1001
#define E_NO_CONN -1100

#define FN(name) Java_jp_calvanor_photolibrary_controller_printer_CifsLib_##name
#define INFO_CLASS "jp/calvanor/photolibrary/model/etc/PrinterFileInfo"
#define ATTR_READONLY  0x01
#define ATTR_DIRECTORY 0x10

typedef struct {
    char *host;           /* printer address given to init, e.g. "127.0.0.1:8080" */
    int tz;               /* whole-hour offset given to init (times use the process's local time) */
    int connected;
    int err;              /* last error code */
    char base[PATH_MAX];  /* <root>/<share> while connected */
} state;

static state *get_state(JNIEnv *env, jobject self)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeInscance", "J");
    return (state *)(intptr_t)(*env)->GetLongField(env, self, f);
}

static void set_state(JNIEnv *env, jobject self, state *st)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeInscance", "J");
    (*env)->SetLongField(env, self, f, (jlong)(intptr_t)st);
}

static int fail(state *st, int code)
{
    if (st)
        st->err = code;
    return code;
}

static int map_errno(int e)
{
    switch (e) {
    case ENOENT: case ENOTDIR: case ENAMETOOLONG:
        return E_NOT_FOUND;
    case EACCES: case EPERM: case EIO: case EROFS:
        return E_ACCESS;
    default:
        return E_FAIL;
    }
}

static int put_utf8(char *out, size_t cap, size_t *n, unsigned cp)
{
    unsigned char b[4];
    size_t k, len;
    if (cp < 0x80) { b[0] = (unsigned char)cp; len = 1; }
    else if (cp < 0x800) { b[0] = 0xC0 | (cp >> 6); b[1] = 0x80 | (cp & 0x3F); len = 2; }
    else if (cp < 0x10000) {
        b[0] = 0xE0 | (cp >> 12); b[1] = 0x80 | ((cp >> 6) & 0x3F); b[2] = 0x80 | (cp & 0x3F); len = 3;
    } else {
        b[0] = 0xF0 | (cp >> 18); b[1] = 0x80 | ((cp >> 12) & 0x3F);
        b[2] = 0x80 | ((cp >> 6) & 0x3F); b[3] = 0x80 | (cp & 0x3F); len = 4;
    }
    if (*n + len >= cap)
        return -1;
    for (k = 0; k < len; k++)
        out[(*n)++] = (char)b[k];
    return 0;
}

/* UTF-16LE (up to the first NUL) -> UTF-8, '\' -> '/', leading and trailing separators dropped. */
static int decode_path(JNIEnv *env, jbyteArray arr, char *out, size_t cap)
{
    jsize len, i;
    jbyte *b;
    size_t n = 0;
    int rc = 0;

    out[0] = '\0';
    if (arr == NULL)
        return -1;
    len = (*env)->GetArrayLength(env, arr);
    b = (*env)->GetByteArrayElements(env, arr, NULL);
    if (b == NULL)
        return -1;
    for (i = 0; i + 1 < len; i += 2) {
        unsigned cp = (unsigned char)b[i] | ((unsigned)(unsigned char)b[i + 1] << 8);
        if (cp == 0)
            break;
        if (cp >= 0xD800 && cp < 0xDC00 && i + 3 < len) {
            unsigned lo = (unsigned char)b[i + 2] | ((unsigned)(unsigned char)b[i + 3] << 8);
            if (lo >= 0xDC00 && lo < 0xE000) {
                cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                i += 2;
            }
        }
        if (cp == '\\')
            cp = '/';
        if (cp == '/' && n == 0)
            continue;
        if (put_utf8(out, cap, &n, cp) != 0) {
            rc = -1;
            break;
        }
    }
    (*env)->ReleaseByteArrayElements(env, arr, b, JNI_ABORT);
    while (n > 0 && out[n - 1] == '/')
        n--;
    out[n] = '\0';
    return rc;
}

/* The state when connected and the share folder is still there; else NULL (error recorded). */
static state *connected(JNIEnv *env, jobject self)
{
    state *st = get_state(env, self);
    struct stat sb;

    if (st == NULL)
        return NULL;
    if (!st->connected || stat(st->base, &sb) != 0 || !S_ISDIR(sb.st_mode)) {
        fail(st, E_NO_CONN);
        return NULL;
    }
    return st;
}

/* Maps a share path to the local file; NULL (with the error recorded) when not connected. */
static state *resolve(JNIEnv *env, jobject self, jbyteArray arr, char *out, size_t cap)
{
    state *st = connected(env, self);
    char rel[PATH_MAX];

    if (st == NULL)
        return NULL;
    if (decode_path(env, arr, rel, sizeof rel) != 0
            || (size_t)snprintf(out, cap, "%s%s%s", st->base, rel[0] ? "/" : "", rel) >= cap) {
        fail(st, E_NOT_FOUND);
        return NULL;
    }
    return st;
}

static int err_of(JNIEnv *env, jobject self)
{
    state *st = get_state(env, self);
    return st ? st->err : E_NO_CONN;
}

/* Copies in to out: 0 ok, 1 read error, 2 write error. */
static int copy_fd(int in, int out)
{
    char buf[65536];
    for (;;) {
        ssize_t r = read(in, buf, sizeof buf), off = 0;
        if (r == 0)
            return 0;
        if (r < 0) {
            if (errno == EINTR)
                continue;
            return 1;
        }
        while (off < r) {
            ssize_t w = write(out, buf + off, (size_t)(r - off));
            if (w < 0) {
                if (errno == EINTR)
                    continue;
                return 2;
            }
            off += w;
        }
    }
}

static int int_field(JNIEnv *env, jobject obj, jclass cls, const char *name)
{
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

/* Sets access and modification time from a PrinterFileInfo (local time, month 1-based). */
static int set_time(JNIEnv *env, const char *path, jobject info)
{
    jclass cls = (*env)->GetObjectClass(env, info);
    struct tm tm;
    struct timespec ts[2];
    time_t t;

    memset(&tm, 0, sizeof tm);
    tm.tm_year = int_field(env, info, cls, "year") - 1900;
    tm.tm_mon = int_field(env, info, cls, "month") - 1;
    tm.tm_mday = int_field(env, info, cls, "day");
    tm.tm_hour = int_field(env, info, cls, "hour");
    tm.tm_min = int_field(env, info, cls, "minute");
    tm.tm_sec = int_field(env, info, cls, "second");
    tm.tm_isdst = -1;
    t = mktime(&tm);
    if (t == (time_t)-1)
        return E_FAIL;
    ts[0].tv_sec = ts[1].tv_sec = t;
    ts[0].tv_nsec = ts[1].tv_nsec = 0;
    return utimensat(AT_FDCWD, path, ts, 0) == 0 ? E_OK : map_errno(errno);
}

static int has_date(JNIEnv *env, jobject info)
{
    return info != NULL && int_field(env, info, (*env)->GetObjectClass(env, info), "year") > 0;
}

static void release(JNIEnv *env, jobject self)
{
    state *st = get_state(env, self);
    if (st) {
        free(st->host);
        free(st);
        set_state(env, self, NULL);
    }
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jobject self, jbyteArray host, jint tz)
{
    state *st;
    jsize len;

    if (host == NULL || (len = (*env)->GetArrayLength(env, host)) == 0)
        return 0;
    st = calloc(1, sizeof *st);
    if (st == NULL || (st->host = calloc(1, (size_t)len + 1)) == NULL) {
        free(st);
        return 0;
    }
    (*env)->GetByteArrayRegion(env, host, 0, len, (jbyte *)st->host);
    st->tz = tz;
    release(env, self);
    set_state(env, self, st);
    return 1;
}

JNIEXPORT void JNICALL FN(free)(JNIEnv *env, jobject self)
{
    release(env, self);
}

JNIEXPORT jint JNICALL FN(connectStrageNative)(JNIEnv *env, jobject self, jbyteArray share,
                                               jstring user, jstring pass)
{
    state *st = get_state(env, self);
    jclass sys;
    jmethodID gp;
    jstring key, val;
    const char *root;
    char name[PATH_MAX];
    struct stat sb;
    int ok;

    (void)user; (void)pass;
    if (st == NULL)
        return 0;
    st->connected = 0;
    sys = (*env)->FindClass(env, "java/lang/System");
    gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    key = (*env)->NewStringUTF(env, "stub.printer.root");
    val = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, key);
    if ((*env)->ExceptionCheck(env) || val == NULL) {
        (*env)->ExceptionClear(env);
        fail(st, E_NO_CONN);
        return 0;
    }
    root = (*env)->GetStringUTFChars(env, val, NULL);
    ok = root != NULL && decode_path(env, share, name, sizeof name) == 0 && name[0] != '\0'
        && (size_t)snprintf(st->base, sizeof st->base, "%s/%s", root, name) < sizeof st->base
        && stat(st->base, &sb) == 0 && S_ISDIR(sb.st_mode);
    if (root)
        (*env)->ReleaseStringUTFChars(env, val, root);
    st->connected = ok;
    fail(st, ok ? E_OK : E_NO_CONN);
    return ok ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(disConnectStrage)(JNIEnv *env, jobject self)
{
    state *st = get_state(env, self);
    if (st)
        st->connected = 0;
    return E_OK;
}

JNIEXPORT jint JNICALL FN(getErrorCode)(JNIEnv *env, jobject self)
{
    return err_of(env, self);
}

JNIEXPORT jobject JNICALL FN(getFileInfo)(JNIEnv *env, jobject self, jbyteArray path)
{
    char p[PATH_MAX];
    state *st = resolve(env, self, path, p, sizeof p);
    struct stat sb;
    struct tm tm;
    jclass cls;
    jobject info;
    int attr = 0;

    if (st == NULL)
        return NULL;
    if (stat(p, &sb) != 0) {
        fail(st, map_errno(errno));
        return NULL;
    }
    localtime_r(&sb.st_mtime, &tm);
    if (S_ISDIR(sb.st_mode))
        attr |= ATTR_DIRECTORY;
    if (!(sb.st_mode & S_IWUSR))
        attr |= ATTR_READONLY;

    cls = (*env)->FindClass(env, INFO_CLASS);
    if (cls == NULL) {
        fail(st, E_FAIL);
        return NULL;
    }
    info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (info == NULL) {
        fail(st, E_FAIL);
        return NULL;
    }
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "fileSize", "J"),
                         S_ISDIR(sb.st_mode) ? 0 : (jlong)sb.st_size);
#define SETI(name, v) (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, name, "I"), (v))
    SETI("year", tm.tm_year + 1900);
    SETI("month", tm.tm_mon + 1);
    SETI("day", tm.tm_mday);
    SETI("hour", tm.tm_hour);
    SETI("minute", tm.tm_min);
    SETI("second", tm.tm_sec / 2 * 2);
    SETI("fileAttribute", attr);
#undef SETI
    fail(st, E_OK);
    return info;
}

JNIEXPORT jint JNICALL FN(readFromPrinterMemcard)(JNIEnv *env, jobject self, jbyteArray src,
                                                  jstring dst)
{
    char p[PATH_MAX];
    state *st = resolve(env, self, src, p, sizeof p);
    const char *d;
    struct stat sb;
    int in, out, rc;

    if (st == NULL)
        return err_of(env, self);
    if (dst == NULL)
        return fail(st, E_FAIL);
    if ((in = open(p, O_RDONLY)) < 0)
        return fail(st, map_errno(errno));
    if (fstat(in, &sb) != 0 || S_ISDIR(sb.st_mode)) {
        close(in);
        return fail(st, E_FAIL);
    }
    d = (*env)->GetStringUTFChars(env, dst, NULL);
    out = d ? open(d, O_WRONLY | O_CREAT | O_TRUNC, 0666) : -1;
    if (out < 0) {
        rc = E_FAIL;
    } else {
        rc = copy_fd(in, out);
        rc = rc == 1 ? E_ACCESS : rc == 2 ? E_FAIL : E_OK;
        if (close(out) != 0 && rc == E_OK)
            rc = E_FAIL;
        if (rc != E_OK)
            unlink(d);
    }
    close(in);
    if (d)
        (*env)->ReleaseStringUTFChars(env, dst, d);
    return fail(st, rc);
}

JNIEXPORT jint JNICALL FN(writeToPrinterMemcard)(JNIEnv *env, jobject self, jstring file,
                                                 jbyteArray uri, jobject info)
{
    char p[PATH_MAX];
    state *st = resolve(env, self, uri, p, sizeof p);
    const char *s;
    int in, out, rc;

    if (st == NULL)
        return err_of(env, self);
    if (file == NULL)
        return fail(st, E_FAIL);
    s = (*env)->GetStringUTFChars(env, file, NULL);
    in = s ? open(s, O_RDONLY) : -1;
    if (s)
        (*env)->ReleaseStringUTFChars(env, file, s);
    if (in < 0)
        return fail(st, E_FAIL);
    if ((out = open(p, O_WRONLY | O_CREAT | O_TRUNC, 0666)) < 0) {
        rc = map_errno(errno);
        close(in);
        return fail(st, rc);
    }
    rc = copy_fd(in, out);
    rc = rc == 1 ? E_FAIL : rc == 2 ? E_ACCESS : E_OK;
    if (close(out) != 0 && rc == E_OK)
        rc = E_ACCESS;
    close(in);
    if (rc == E_OK && has_date(env, info))
        rc = set_time(env, p, info);
    if (rc != E_OK)
        unlink(p);
    return fail(st, rc);
}

JNIEXPORT jint JNICALL FN(updateTimestamp)(JNIEnv *env, jobject self, jbyteArray uri, jobject info)
{
    char p[PATH_MAX];
    state *st = resolve(env, self, uri, p, sizeof p);
    struct stat sb;

    if (st == NULL)
        return err_of(env, self);
    if (stat(p, &sb) != 0)
        return fail(st, map_errno(errno));
    if (!has_date(env, info))
        return fail(st, E_FAIL);
    return fail(st, set_time(env, p, info));
}

JNIEXPORT jint JNICALL FN(createDirectory)(JNIEnv *env, jobject self, jbyteArray path)
{
    char p[PATH_MAX];
    state *st = resolve(env, self, path, p, sizeof p);
    struct stat sb;

    if (st == NULL)
        return err_of(env, self);
    if (mkdir(p, 0777) == 0)
        return fail(st, E_OK);
    if (errno == EEXIST)  /* an existing directory counts as created, an existing file does not */
        return fail(st, stat(p, &sb) == 0 && S_ISDIR(sb.st_mode) ? E_OK : E_FAIL);
    return fail(st, map_errno(errno));
}

JNIEXPORT jint JNICALL FN(deleteDirectory)(JNIEnv *env, jobject self, jbyteArray path)
{
    char p[PATH_MAX];
    state *st = resolve(env, self, path, p, sizeof p);
    int e;

    if (st == NULL)
        return err_of(env, self);
    if (strcmp(p, st->base) == 0)  /* never the share itself */
        return fail(st, E_FAIL);
    if (rmdir(p) == 0)
        return fail(st, E_OK);
    e = errno;
    return fail(st, e == ENOTEMPTY || e == EEXIST || e == ENOTDIR ? E_FAIL : map_errno(e));
}

JNIEXPORT jint JNICALL FN(moveFile)(JNIEnv *env, jobject self, jbyteArray src, jbyteArray dst)
{
    char s[PATH_MAX], d[PATH_MAX];
    state *st = resolve(env, self, src, s, sizeof s);
    struct stat sb;

    if (st == NULL || resolve(env, self, dst, d, sizeof d) == NULL)
        return err_of(env, self);
    if (strcmp(s, st->base) == 0 || strcmp(d, st->base) == 0)
        return fail(st, E_FAIL);
    if (lstat(s, &sb) != 0)
        return fail(st, map_errno(errno));
    if (lstat(d, &sb) == 0)  /* like SMB rename: no overwriting */
        return fail(st, E_FAIL);
    return fail(st, rename(s, d) == 0 ? E_OK : map_errno(errno));
}

/* statvfs of the share folder: E_OK or an error code. */
static int share_fs(JNIEnv *env, jobject self, struct statvfs *vfs)
{
    state *st = connected(env, self);

    if (st == NULL)
        return err_of(env, self);
    return fail(st, statvfs(st->base, vfs) == 0 ? E_OK : E_ACCESS);
}

JNIEXPORT jint JNICALL FN(getUnitSize)(JNIEnv *env, jobject self)
{
    struct statvfs vfs;
    int rc = share_fs(env, self, &vfs);
    return rc != E_OK ? rc : (jint)(vfs.f_frsize ? vfs.f_frsize : vfs.f_bsize);
}

JNIEXPORT jlong JNICALL FN(getTotalUnit)(JNIEnv *env, jobject self)
{
    struct statvfs vfs;
    int rc = share_fs(env, self, &vfs);
    return rc != E_OK ? rc : (jlong)vfs.f_blocks;
}

JNIEXPORT jlong JNICALL FN(getFreeUnit)(JNIEnv *env, jobject self)
{
    struct statvfs vfs;
    int rc = share_fs(env, self, &vfs);
    return rc != E_OK ? rc : (jlong)vfs.f_bavail;
}
