/*
 * Stand-in for the printer-search native library "escpr-wifidirect" (JNI side of
 * com.epson.mobilephone.common.wifidirect.escprLib), for tests without a printer.
 *
 * Instead of searching the network it reports the printers of the Java system property
 * "stub.printers": entries separated by ';', each "address|model|mac|printerId", e.g.
 *   127.0.0.1:8080|EP-123A|A1B2C3D4E5F6|XXXXXXXXA1B2C3D4E5F6
 * (mac 12 hex digits; printerId as given, its last 12 hex digits should be the mac).
 * Entries without exactly four non-empty fields are skipped.
 *
 * Each printer is handed over by setting the field printerList to
 *   0||0||<protocol>||EPSON||<model>||<address>||<model>||<mac>||<printerId>
 * and calling findPrinterCB(); <protocol> is the first argument of epsWrapperFindPrinter.
 *
 * epsWrapperFindPrinter returns 0 when a printer was reported, -1300 when none was,
 * 42 when epsWrapperCancelFindPrinter (from another thread) stopped it; a cancel holds
 * until the next epsWrapperInitDriver. The timeout argument is ignored: the search does
 * not wait. The other called methods return 0.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *          -o target/native/libescpr-wifidirect.so stubs/native/escpr_wifidirect.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EPS_ERR_NONE              0
#define EPS_ERR_PRINTER_NOT_FOUND (-1300)
#define EPS_FIND_CANCELED         42

static volatile int canceled = 0;

/* System.getProperty(name) as a malloc'd UTF-8 string, or NULL when unset. */
static char *get_property(JNIEnv *env, const char *name)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (sys == NULL)
        return NULL;
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    if (get == NULL)
        return NULL;
    jstring key = (*env)->NewStringUTF(env, name);
    if (key == NULL)
        return NULL;
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
    (*env)->DeleteLocalRef(env, key);
    if ((*env)->ExceptionCheck(env) || value == NULL)
        return NULL;

    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = NULL;
    if (chars != NULL) {
        copy = malloc(strlen(chars) + 1);
        if (copy != NULL)
            strcpy(copy, chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    (*env)->DeleteLocalRef(env, value);
    return copy;
}

/* Splits s in place at sep into exactly n parts; returns 0 when it has another count. */
static int split(char *s, char sep, char **parts, int n)
{
    int seps = 0;
    for (char *p = s; *p; p++)
        seps += (*p == sep);
    if (seps != n - 1)
        return 0;
    for (int i = 0; i < n; i++) {
        parts[i] = s;
        s = strchr(s, sep);
        if (s != NULL)
            *s++ = '\0';
    }
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_epson_mobilephone_common_wifidirect_escprLib_epsWrapperInitDriver(JNIEnv *env, jobject self,
                                                                        jint driverType)
{
    (void)env; (void)self; (void)driverType;
    canceled = 0;
    return EPS_ERR_NONE;
}

JNIEXPORT jint JNICALL
Java_com_epson_mobilephone_common_wifidirect_escprLib_epsWrapperFindPrinter(JNIEnv *env, jobject self,
                                                                         jint protocol, jint timeout)
{
    (void)timeout;
    char *setting = get_property(env, "stub.printers");
    if (setting == NULL)
        return canceled ? EPS_FIND_CANCELED : EPS_ERR_PRINTER_NOT_FOUND;

    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID list = (*env)->GetFieldID(env, cls, "printerList", "Ljava/lang/String;");
    jmethodID cb = list ? (*env)->GetMethodID(env, cls, "findPrinterCB", "()V") : NULL;
    if (cb == NULL) {
        free(setting);
        return EPS_ERR_PRINTER_NOT_FOUND; /* NoSuchFieldError/NoSuchMethodError is pending */
    }

    int found = 0;
    char *entry = setting;
    while (entry != NULL && !canceled) {
        char *next = strchr(entry, ';');
        if (next != NULL)
            *next++ = '\0';

        char *f[4];
        if (*entry != '\0') {
            if (!split(entry, '|', f, 4) || !*f[0] || !*f[1] || !*f[2] || !*f[3]) {
                fprintf(stderr, "escpr-wifidirect stub: skipping bad stub.printers entry\n");
            } else {
                /* addr|model|mac|id, each field at most the whole setting long */
                size_t len = strlen(f[0]) + 2 * strlen(f[1]) + strlen(f[2]) + strlen(f[3]) + 64;
                char *record = malloc(len);
                if (record == NULL)
                    break;
                snprintf(record, len, "0||0||%d||EPSON||%s||%s||%s||%s||%s",
                         (int)protocol, f[1], f[0], f[1], f[2], f[3]);
                jstring s = (*env)->NewStringUTF(env, record);
                free(record);
                if (s == NULL)
                    break;
                (*env)->SetObjectField(env, self, list, s);
                (*env)->DeleteLocalRef(env, s);
                (*env)->CallVoidMethod(env, self, cb);
                if ((*env)->ExceptionCheck(env))
                    break; /* thrown on return to Java */
                found = 1;
            }
        }
        entry = next;
    }
    free(setting);

    if (canceled)
        return EPS_FIND_CANCELED;
    return found ? EPS_ERR_NONE : EPS_ERR_PRINTER_NOT_FOUND;
}

JNIEXPORT jint JNICALL
Java_com_epson_mobilephone_common_wifidirect_escprLib_epsWrapperCancelFindPrinter(JNIEnv *env,
                                                                               jobject self)
{
    (void)env; (void)self;
    canceled = 1;
    return EPS_ERR_NONE;
}

JNIEXPORT jint JNICALL
Java_com_epson_mobilephone_common_wifidirect_escprLib_epsWrapperReleaseDriver(JNIEnv *env,
                                                                           jobject self)
{
    (void)env; (void)self;
    return EPS_ERR_NONE;
}

JNIEXPORT jint JNICALL
Java_com_epson_mobilephone_common_wifidirect_escprLib_epsWrapperSetAutoGoTimeOut(JNIEnv *env,
                                                                              jobject self,
                                                                              jcharArray ssid,
                                                                              jint autoGoTimeOut)
{
    (void)env; (void)self; (void)ssid; (void)autoGoTimeOut;
    return EPS_ERR_NONE;
}
