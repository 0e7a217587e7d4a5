/*
 * cityguide_engine.c - a plain stand-in for the native map engine libcityguide,
 * which cannot be had. It draws no map and knows no places: it does only what is
 * listed below, so that the app around it can run and be tested.
 *
 *  1. Commands to the app: a FIFO queue of texts. WaitCommand() blocks until one is
 *     queued or the engine has ended; OnGetCommand() takes one (null when empty).
 *     OnNativeInitialize() is the engine's main loop: it marks the engine running,
 *     waits until the Escape key arrives while it runs (OnNativeSystemMessage(272, 27,
 *     ...)), then marks it ended and returns. "OpenGLReady" is queued whenever the
 *     running engine has a window (a caller can wait for it before sending Escape).
 *  2. OnExtCommand(text): "cgcmd ..." is the engine's own command and is only traced;
 *     any other text is queued to the app as a command.
 *  3. An edit field: OnSetEditText puts the cursor at the end, char messages (274)
 *     insert at the cursor (8 deletes before it), key-down messages (272) 9472 and
 *     9984 move it left and right. Each change queues "EditTextChanged".
 *     OnGetEditText() gives the cursor as four digits, a space, then the text.
 *  4. Sound loopback: OnSoundData queues (length, rate, bits) as little-endian int32
 *     followed by the samples; GetSound() takes one (null when empty).
 *  5. GetLicFileExt: FNV-1a of the id's UTF-8 bytes. GetLPN: null. OnNativePaint: 0.
 *  6. Trace: when CITYGUIDE_ENGINE_TRACE names a file, each call appends one line
 *     with its name and arguments (strings as given, null as "null", arrays as length).
 * All state is guarded by one mutex and one condition variable. The edit text is
 * UTF-16 and its cursor counts UTF-16 units, as Java's String does.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) JNICALL Java_net_galrevik_cityguide_CityGuide_##name
#define MSG_KEYDOWN 272
#define MSG_CHAR 274

typedef struct item { struct item *next; jsize len; char data[]; } item;
typedef struct { item *head, *tail; } queue;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static queue commands, sounds;
static int running, ended, escaped, has_window;
static jchar *edit;                        /* the edit field's text */
static jsize edit_len, edit_cap, cursor;

/* A Java string as UTF-8 (as getBytes(UTF_8) gives it, lone surrogates aside), to free. */
static char *utf8(JNIEnv *env, jstring str, size_t *length) {
    static const unsigned char lead[4] = { 0, 0xC0, 0xE0, 0xF0 };
    jsize n = (*env)->GetStringLength(env, str);
    const jchar *s = (*env)->GetStringChars(env, str, NULL);
    unsigned char *out = s ? malloc((size_t) n * 3 + 1) : NULL;  /* 3 bytes per unit at most */
    size_t k = 0;
    for (jsize i = 0; out && i < n; i++) {
        uint32_t ch = s[i];
        if (ch >= 0xD800 && ch < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
            ch = 0x10000 + ((ch - 0xD800) << 10) + (s[++i] - 0xDC00u);
        int extra = ch < 0x80 ? 0 : ch < 0x800 ? 1 : ch < 0x10000 ? 2 : 3;
        out[k++] = (unsigned char) (lead[extra] | ch >> (6 * extra));
        while (extra--) out[k++] = (unsigned char) (0x80 | ((ch >> (6 * extra)) & 63));
    }
    if (out) out[k] = 0;
    if (length) *length = k;
    if (s) (*env)->ReleaseStringChars(env, str, s);
    return (char *) out;
}

/* ---- trace; types: i int, d double, s String, a array (its length), o other object ---- */

static void trace(JNIEnv *env, const char *name, const char *types, ...) {
    const char *path = getenv("CITYGUIDE_ENGINE_TRACE");
    if (!path || !*path) return;
    char line[8192];                       /* a longer line is cut short */
    size_t n = 0, cap = sizeof line - 1;   /* room is kept for the newline */
#define ADD(...) (n += (size_t) snprintf(line + n, cap - n, __VA_ARGS__), n = n < cap ? n : cap - 1)
    ADD("%s", name);
    va_list ap;
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        if (*t == 'i') { ADD(" %d", va_arg(ap, jint)); continue; }
        if (*t == 'd') { ADD(" %g", va_arg(ap, jdouble)); continue; }
        jobject o = va_arg(ap, jobject);
        if (!o) ADD(" null");
        else if (*t == 'a') ADD(" %d", (int) (*env)->GetArrayLength(env, o));
        else if (*t == 'o') ADD(" object");
        else {
            char *s = utf8(env, o, NULL);
            ADD(" %s", s ? s : "null");
            free(s);
        }
    }
    va_end(ap);
#undef ADD
    line[n++] = '\n';
    int fd = open(path, O_WRONLY | O_APPEND | O_CREAT, 0644);  /* one unbuffered write per line */
    if (fd >= 0) { if (write(fd, line, n) < 0) {} close(fd); }
}

/* ---- queues and the edit field (callers hold the lock) ---- */

static void put(queue *q, const void *data, jsize len) {
    item *it = malloc(sizeof *it + len);
    if (!it) return;
    it->next = NULL;
    it->len = len;
    memcpy(it->data, data, len);
    if (q->tail) q->tail->next = it; else q->head = it;
    q->tail = it;
    pthread_cond_broadcast(&changed);
}

static item *take(queue *q) {
    item *it = q->head;
    if (it && !(q->head = it->next)) q->tail = NULL;
    return it;
}

/* commands are kept as UTF-16 */
static void put_command(const char *ascii) {
    jchar text[32];
    jsize n = 0;
    while (ascii[n] && n < 32) text[n] = (jchar) ascii[n], n++;
    put(&commands, text, n * (jsize) sizeof *text);
}

static int edit_insert(const jchar *s, jsize n) {
    if (edit_len + n > edit_cap) {
        jsize cap = (edit_len + n) * 2 + 16;
        jchar *p = realloc(edit, cap * sizeof *p);
        if (!p) return 0;
        edit = p, edit_cap = cap;
    }
    memmove(edit + cursor + n, edit + cursor, (edit_len - cursor) * sizeof *edit);
    memcpy(edit + cursor, s, n * sizeof *edit);
    edit_len += n;
    cursor += n;
    return 1;
}

static void edit_char(jint ch) {
    jchar c[2] = { (jchar) ch, 0 };
    if (ch == 8 && cursor > 0) {
        memmove(edit + cursor - 1, edit + cursor, (edit_len - cursor) * sizeof *edit);
        edit_len--, cursor--;
    } else if (ch == 8 || ch <= 0 || ch > 0x10FFFF) {
        return;
    } else if (ch >= 0x10000) {            /* a surrogate pair */
        c[0] = (jchar) (0xD800 + ((ch - 0x10000) >> 10)), c[1] = (jchar) (0xDC00 + ((ch - 0x10000) & 0x3FF));
        if (!edit_insert(c, 2)) return;
    } else if (!edit_insert(c, 1)) {
        return;
    }
    put_command("EditTextChanged");
}

/* ---- the engine's main loop, its window and its messages ---- */

void FN(OnNativeInitialize)(JNIEnv *env, jclass c) {
    trace(env, "OnNativeInitialize", "");
    pthread_mutex_lock(&lock);
    running = 1;
    ended = escaped = 0;
    if (has_window) put_command("OpenGLReady");
    while (!escaped) pthread_cond_wait(&changed, &lock);
    running = 0;
    ended = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

void FN(OnSetNativeWindow)(JNIEnv *env, jclass c, jobject surface) {
    trace(env, "OnSetNativeWindow", "o", surface);
    pthread_mutex_lock(&lock);
    has_window = surface != NULL;
    if (has_window && running) put_command("OpenGLReady");
    pthread_mutex_unlock(&lock);
}

jboolean FN(IsNativeWindowAlive)(JNIEnv *env, jclass c) {
    trace(env, "IsNativeWindowAlive", "");
    pthread_mutex_lock(&lock);
    jboolean alive = has_window ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return alive;
}

void FN(OnNativeSystemMessage)(JNIEnv *env, jclass c, jint msg, jint p1, jint p2, jint p3, jint p4,
                               jdouble x, jdouble y, jdouble x2, jdouble y2) {
    trace(env, "OnNativeSystemMessage", "iiiiidddd", msg, p1, p2, p3, p4, x, y, x2, y2);
    pthread_mutex_lock(&lock);
    if (msg == MSG_CHAR) edit_char(p1);
    else if (msg == MSG_KEYDOWN && p1 == 27 && running) { escaped = 1; pthread_cond_broadcast(&changed); }
    else if (msg == MSG_KEYDOWN && p1 == 9472 && cursor > 0) { cursor--; put_command("EditTextChanged"); }
    else if (msg == MSG_KEYDOWN && p1 == 9984 && cursor < edit_len) { cursor++; put_command("EditTextChanged"); }
    pthread_mutex_unlock(&lock);
}

/* ---- commands ---- */

void FN(WaitCommand)(JNIEnv *env, jclass c) {
    trace(env, "WaitCommand", "");
    pthread_mutex_lock(&lock);
    while (!commands.head && !ended) pthread_cond_wait(&changed, &lock);
    pthread_mutex_unlock(&lock);
}

jstring FN(OnGetCommand)(JNIEnv *env, jclass c) {
    trace(env, "OnGetCommand", "");
    pthread_mutex_lock(&lock);
    item *it = take(&commands);
    pthread_mutex_unlock(&lock);
    if (!it) return NULL;
    jstring s = (*env)->NewString(env, (const jchar *) it->data, it->len / (jsize) sizeof(jchar));
    free(it);
    return s;
}

void FN(ReleaseCommand)(JNIEnv *env, jclass c) { trace(env, "ReleaseCommand", ""); }

void FN(OnExtCommand)(JNIEnv *env, jclass c, jstring command) {
    trace(env, "OnExtCommand", "s", command);
    static const jchar own[6] = { 'c', 'g', 'c', 'm', 'd', ' ' };
    jsize n = command ? (*env)->GetStringLength(env, command) : 0;
    const jchar *s = command ? (*env)->GetStringChars(env, command, NULL) : NULL;
    if (!s) return;
    if (n < 6 || memcmp(s, own, sizeof own) != 0) {  /* the engine's own commands are only traced */
        pthread_mutex_lock(&lock);
        put(&commands, s, n * (jsize) sizeof *s);
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseStringChars(env, command, s);
}

/* ---- edit field ---- */

void FN(OnSetEditText)(JNIEnv *env, jclass c, jstring text) {
    trace(env, "OnSetEditText", "s", text);
    jsize n = text ? (*env)->GetStringLength(env, text) : 0;
    const jchar *s = text ? (*env)->GetStringChars(env, text, NULL) : NULL;
    pthread_mutex_lock(&lock);
    edit_len = cursor = 0;
    if (s) edit_insert(s, n);
    put_command("EditTextChanged");
    pthread_mutex_unlock(&lock);
    if (s) (*env)->ReleaseStringChars(env, text, s);
}

jstring FN(OnGetEditText)(JNIEnv *env, jclass c) {
    trace(env, "OnGetEditText", "");
    pthread_mutex_lock(&lock);
    char head[16];
    int k = snprintf(head, sizeof head, "%04d ", (int) cursor);
    jchar *out = malloc((k + edit_len + 1) * sizeof *out);
    for (int i = 0; out && i < k; i++) out[i] = (jchar) head[i];
    if (out && edit_len) memcpy(out + k, edit, edit_len * sizeof *out);
    pthread_mutex_unlock(&lock);
    jstring result = out ? (*env)->NewString(env, out, k + edit_len) : NULL;
    free(out);
    return result;
}

/* ---- sound loopback ---- */

void FN(OnSoundData)(JNIEnv *env, jclass c, jbyteArray data, jint length, jint rate, jint bits) {
    trace(env, "OnSoundData", "aiii", data, length, rate, bits);
    if (!data) return;
    jsize have = (*env)->GetArrayLength(env, data);
    length = length < 0 ? 0 : length > have ? have : length;
    unsigned char *buf = malloc(12 + (size_t) length);
    if (!buf) return;
    jint head[3] = { length, rate, bits };
    for (int i = 0; i < 12; i++) buf[i] = (unsigned char) ((uint32_t) head[i / 4] >> (8 * (i % 4)));
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) (buf + 12));
    pthread_mutex_lock(&lock);
    put(&sounds, buf, 12 + length);
    pthread_mutex_unlock(&lock);
    free(buf);
}

jbyteArray FN(GetSound)(JNIEnv *env, jclass c) {
    trace(env, "GetSound", "");
    pthread_mutex_lock(&lock);
    item *it = take(&sounds);
    pthread_mutex_unlock(&lock);
    if (!it) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, it->len);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, it->len, (const jbyte *) it->data);
    free(it);
    return out;
}

/* ---- licence helpers, painting ---- */

jint FN(GetLicFileExt)(JNIEnv *env, jclass c, jstring id) {
    trace(env, "GetLicFileExt", "s", id);
    uint32_t h = 2166136261u;              /* FNV-1a, 32 bits */
    size_t n = 0;
    char *s = id ? utf8(env, id, &n) : NULL;
    for (size_t i = 0; s && i < n; i++) h = (h ^ (unsigned char) s[i]) * 16777619u;
    free(s);
    return (jint) h;
}

jcharArray FN(GetLPN)(JNIEnv *env, jclass c, jint noctry) { trace(env, "GetLPN", "i", noctry); return NULL; }

jint FN(OnNativePaint)(JNIEnv *env, jclass c, jintArray buffer, jint viewState, jint renderMode) {
    trace(env, "OnNativePaint", "aii", buffer, viewState, renderMode);
    return 0;                              /* draws nothing */
}

/* ---- calls that are only traced ---- */

void FN(ReleaseNativePaint)(JNIEnv *env, jclass c) { trace(env, "ReleaseNativePaint", ""); }
void FN(OnNativeDevCompasLean)(JNIEnv *env, jclass c, jdouble dir, jdouble data) { trace(env, "OnNativeDevCompasLean", "dd", dir, data); }
void FN(OnSetSystemLanguage)(JNIEnv *env, jclass c, jstring language) { trace(env, "OnSetSystemLanguage", "s", language); }
void FN(OnSetDeviceData)(JNIEnv *env, jclass c, jint x, jint y, jdouble density, jstring t1, jstring t2, jstring t3, jint w, jint h) {
    trace(env, "OnSetDeviceData", "iidsssii", x, y, density, t1, t2, t3, w, h);
}
void FN(OnReapplicate)(JNIEnv *env, jclass c, jstring path, jint height, jint flags) { trace(env, "OnReapplicate", "sii", path, height, flags); }
void FN(OnSetToken)(JNIEnv *env, jclass c, jint token, jint access, jstring url) { trace(env, "OnSetToken", "iis", token, access, url); }
void FN(OnNativeGPS)(JNIEnv *env, jclass c, jdouble lat, jdouble lon, jdouble alt, jdouble speed, jint hour, jint minute,
                     jint second, jint direction, jint satellites, jint state) {
    trace(env, "OnNativeGPS", "ddddiiiiii", lat, lon, alt, speed, hour, minute, second, direction, satellites, state);
}
void FN(OnHttpRequestData)(JNIEnv *env, jclass c, jint request, jbyteArray data, jint offset, jint size) {
    trace(env, "OnHttpRequestData", "iaii", request, data, offset, size);
}
void FN(OnSetMapPathes)(JNIEnv *env, jclass c, jstring pathes) { trace(env, "OnSetMapPathes", "s", pathes); }
void FN(OnRoutesData)(JNIEnv *env, jclass c, jbyteArray data, jint state, jstring label) { trace(env, "OnRoutesData", "ais", data, state, label); }
void FN(OnSetNetworkState)(JNIEnv *env, jclass c, jint state) { trace(env, "OnSetNetworkState", "i", state); }
void FN(SetAPIVesrion)(JNIEnv *env, jclass c, jint version) { trace(env, "SetAPIVesrion", "i", version); }
