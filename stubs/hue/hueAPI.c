/*
 * Stand-in for the native library "hueAPI": the Philips Hue bridge (a device on the local
 * network) and its entertainment streaming SDK, as the natives of
 * com.fennero.blaze.hue.PhilipsHueAPI call them. A plain stand-in built for the host by
 * build/prepare.sh; it contacts nothing.
 *
 * The devices come from Java system properties, read at every call so that tries and tests can
 * change them while the app runs:
 *   hue.bridges    "id@address,..."  the bridges on the network (discovery, reachability)
 *   hue.linkButton "pressed"         the link button of every bridge is pressed (else not)
 *   hue.lights     "3" or "1,2,5"    the lights of every bridge: a count (ids 1..n) or a list of ids
 * Like a bridge it keeps, per bridge id, the users it created (user name and client key) and its
 * groups; like the SDK it keeps the login, the active group and the stream. Colours sent while
 * streaming are published as the properties hue.lastColour ("r,g,b") and hue.colourCount (colours
 * sent since the stream started).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NAME_LEN 64
#define MAX_BRIDGES 16
#define MAX_USERS 16
#define MAX_GROUPS 16
#define MAX_LIGHTS 64

struct group {
    char name[NAME_LEN], type[NAME_LEN], cls[NAME_LEN];
    int lights[MAX_LIGHTS], lightCount;
};

struct bridge {
    char id[NAME_LEN];
    char users[MAX_USERS][NAME_LEN], keys[MAX_USERS][NAME_LEN];
    int userCount;
    struct group groups[MAX_GROUPS]; /* group id = index + 1 */
    int groupCount;
};

static struct bridge bridges[MAX_BRIDGES];
static int bridgeCount;
static struct bridge *session;   /* bridge logged in to */
static int activeGroup;          /* 0: none */
static int streaming;
static long colourCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

struct out {
    char s[16384];
    size_t n;
};

static void add(struct out *o, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    if (o->n < sizeof o->s) {
        int w = vsnprintf(o->s + o->n, sizeof o->s - o->n, fmt, args);
        o->n = w < 0 ? o->n : o->n + (size_t)w;
    }
    va_end(args);
}

static void addString(struct out *o, const char *s) {
    add(o, "\"");
    for (; *s; s++) {
        if (*s == '"' || *s == '\\')
            add(o, "\\%c", *s);
        else if ((unsigned char)*s < 0x20)
            add(o, "\\u%04x", *s);
        else
            add(o, "%c", *s);
    }
    add(o, "\"");
}

static jstring result(JNIEnv *env, struct out *o) {
    return (*env)->NewStringUTF(env, o->s);
}

/* Copies a Java string into buf ("" for null). */
static void copyString(JNIEnv *env, jstring s, char *buf, size_t len) {
    buf[0] = '\0';
    if (s == NULL)
        return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, len, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static jclass systemClass(JNIEnv *env) {
    return (*env)->FindClass(env, "java/lang/System");
}

/* System.getProperty(key) into buf; "" when unset. */
static void getProperty(JNIEnv *env, const char *key, char *buf, size_t len) {
    buf[0] = '\0';
    jclass system = systemClass(env);
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, key);
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, name);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    else
        copyString(env, value, buf, len);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, system);
}

static void setProperty(JNIEnv *env, const char *key, const char *value) {
    jclass system = systemClass(env);
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, key), text = (*env)->NewStringUTF(env, value);
    (*env)->DeleteLocalRef(env, (*env)->CallStaticObjectMethod(env, system, set, name, text));
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, system);
}

/*
 * Walks hue.bridges. Returns 1 and the bridge's id when addr (or, with addr NULL, the id in
 * idOut) is listed; discovery passes a JSON output to list them all.
 */
static int findBridge(JNIEnv *env, const char *addr, char *idOut, struct out *discovery) {
    char list[1024];
    char *save = NULL;
    int first = 1;
    getProperty(env, "hue.bridges", list, sizeof list);
    for (char *entry = strtok_r(list, ", ", &save); entry; entry = strtok_r(NULL, ", ", &save)) {
        char *at = strchr(entry, '@');
        if (at == NULL)
            continue;
        *at = '\0';
        if (discovery) {
            add(discovery, first ? "{\"id\":" : ",{\"id\":");
            addString(discovery, entry);
            add(discovery, ",\"internalipaddress\":");
            addString(discovery, at + 1);
            add(discovery, "}");
            first = 0;
        } else if (addr ? strcmp(addr, at + 1) == 0 : strcmp(idOut, entry) == 0) {
            snprintf(idOut, NAME_LEN, "%s", entry);
            return 1;
        }
    }
    return 0;
}

/* The kept state of the bridge at addr, or NULL when no listed bridge has that address. */
static struct bridge *bridgeAt(JNIEnv *env, const char *addr) {
    char id[NAME_LEN];
    if (!findBridge(env, addr, id, NULL))
        return NULL;
    for (int i = 0; i < bridgeCount; i++)
        if (strcmp(bridges[i].id, id) == 0)
            return &bridges[i];
    if (bridgeCount == MAX_BRIDGES)
        return NULL;
    struct bridge *b = &bridges[bridgeCount++];
    memset(b, 0, sizeof *b);
    snprintf(b->id, sizeof b->id, "%s", id);
    return b;
}

/* The logged-in bridge while it is still on the network. */
static struct bridge *current(JNIEnv *env) {
    char id[NAME_LEN];
    if (session == NULL)
        return NULL;
    snprintf(id, sizeof id, "%s", session->id);
    return findBridge(env, NULL, id, NULL) ? session : NULL;
}

/* The light ids of hue.lights into ids; returns how many. */
static int lightIds(JNIEnv *env, int *ids) {
    char list[1024];
    char *save = NULL;
    int count = 0;
    getProperty(env, "hue.lights", list, sizeof list);
    if (strchr(list, ',') == NULL) {
        int n = atoi(list);
        for (int i = 1; i <= n && count < MAX_LIGHTS; i++)
            ids[count++] = i;
        return count;
    }
    for (char *entry = strtok_r(list, ", ", &save); entry && count < MAX_LIGHTS; entry = strtok_r(NULL, ", ", &save))
        if (atoi(entry) > 0)
            ids[count++] = atoi(entry);
    return count;
}

static void randomHex(char *buf, int digits) {
    static unsigned long long state;
    if (state == 0)
        state = (unsigned long long)time(NULL) * 6364136223846793005ULL + (unsigned long long)clock() + 1;
    for (int i = 0; i < digits; i++) {
        state ^= state << 13;
        state ^= state >> 7;
        state ^= state << 17;
        buf[i] = "0123456789abcdef"[state & 15];
    }
    buf[digits] = '\0';
}

static void unauthorized(struct out *o, const char *address) {
    add(o, "[{\"error\":{\"type\":1,\"address\":\"%s\",\"description\":\"unauthorized user\"}}]", address);
}

JNIEXPORT jboolean JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1verifyBridgeConnection(JNIEnv *env, jclass cls, jstring ip) {
    char addr[NAME_LEN], id[NAME_LEN];
    copyString(env, ip, addr, sizeof addr);
    return findBridge(env, addr, id, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1discoverBridges(JNIEnv *env, jclass cls) {
    struct out o = {.n = 0};
    add(&o, "[");
    findBridge(env, NULL, NULL, &o);
    add(&o, "]");
    return result(env, &o);
}

/* Creates a user (devicetype = username) when the link button is pressed; "" if unreachable. */
JNIEXPORT jstring JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1loginToBridge(JNIEnv *env, jclass cls, jstring ip, jstring username) {
    char addr[NAME_LEN], button[NAME_LEN];
    struct out o = {.n = 0};
    copyString(env, ip, addr, sizeof addr);
    getProperty(env, "hue.linkButton", button, sizeof button);
    pthread_mutex_lock(&lock);
    struct bridge *b = bridgeAt(env, addr);
    if (b == NULL) {
        /* no answer */
    } else if (strcmp(button, "pressed") != 0) {
        add(&o, "[{\"error\":{\"type\":101,\"address\":\"\",\"description\":\"link button not pressed\"}}]");
    } else if (b->userCount == MAX_USERS) {
        add(&o, "[{\"error\":{\"type\":901,\"address\":\"\",\"description\":\"too many users\"}}]");
    } else {
        randomHex(b->users[b->userCount], 40);
        randomHex(b->keys[b->userCount], 32);
        add(&o, "[{\"success\":{\"username\":\"%s\",\"clientkey\":\"%s\"}}]", b->users[b->userCount], b->keys[b->userCount]);
        b->userCount++;
    }
    pthread_mutex_unlock(&lock);
    return result(env, &o);
}

/* Logs in with a user name and client key the bridge at addr handed out. */
JNIEXPORT jboolean JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1setRouterLoginData(JNIEnv *env, jclass cls, jstring addr, jstring key, jstring psk) {
    char address[NAME_LEN], user[NAME_LEN], clientKey[NAME_LEN];
    jboolean ok = JNI_FALSE;
    copyString(env, addr, address, sizeof address);
    copyString(env, key, user, sizeof user);
    copyString(env, psk, clientKey, sizeof clientKey);
    pthread_mutex_lock(&lock);
    struct bridge *b = bridgeAt(env, address);
    for (int i = 0; b && i < b->userCount && !ok; i++) {
        if (strcmp(b->users[i], user) == 0 && strcmp(b->keys[i], clientKey) == 0) {
            session = b;
            activeGroup = 0;
            streaming = 0;
            ok = JNI_TRUE;
        }
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

/* All groups of the logged-in bridge, keyed by id. */
JNIEXPORT jstring JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1getEntertainmentGroups(JNIEnv *env, jclass cls) {
    struct out o = {.n = 0};
    pthread_mutex_lock(&lock);
    struct bridge *b = current(env);
    if (b == NULL) {
        unauthorized(&o, "/groups");
    } else {
        add(&o, "{");
        for (int i = 0; i < b->groupCount; i++) {
            struct group *g = &b->groups[i];
            add(&o, "%s\"%d\":{\"name\":", i ? "," : "", i + 1);
            addString(&o, g->name);
            add(&o, ",\"type\":");
            addString(&o, g->type);
            add(&o, ",\"class\":");
            addString(&o, g->cls);
            add(&o, ",\"lights\":[");
            for (int l = 0; l < g->lightCount; l++)
                add(&o, "%s\"%d\"", l ? "," : "", g->lights[l]);
            add(&o, "]}");
        }
        add(&o, "}");
    }
    pthread_mutex_unlock(&lock);
    return result(env, &o);
}

JNIEXPORT jboolean JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1setActiveEntertainmentGroupId(JNIEnv *env, jclass cls, jstring id) {
    char text[NAME_LEN], *end;
    jboolean ok = JNI_FALSE;
    copyString(env, id, text, sizeof text);
    long n = strtol(text, &end, 10);
    pthread_mutex_lock(&lock);
    struct bridge *b = current(env);
    if (b && text[0] && *end == '\0' && n >= 1 && n <= b->groupCount
            && strcmp(b->groups[n - 1].type, "Entertainment") == 0) {
        activeGroup = (int)n;
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jstring JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1getAllLightIDs(JNIEnv *env, jclass cls) {
    struct out o = {.n = 0};
    int ids[MAX_LIGHTS];
    pthread_mutex_lock(&lock);
    if (current(env) == NULL) {
        unauthorized(&o, "/lights");
    } else {
        int count = lightIds(env, ids);
        add(&o, "{");
        for (int i = 0; i < count; i++)
            add(&o, "%s\"%d\":{\"name\":\"Hue light %d\",\"type\":\"Extended color light\"}", i ? "," : "", ids[i], ids[i]);
        add(&o, "}");
    }
    pthread_mutex_unlock(&lock);
    return result(env, &o);
}

/*
 * POST /groups with the group's name, type and class, which PhilipsHueAPI passes under the names
 * identifier, name and className.
 */
JNIEXPORT jstring JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1createEntertainmentGroup(JNIEnv *env, jclass cls, jstring name, jstring type, jstring groupClass, jintArray lights) {
    struct group g = {.lightCount = 0};
    struct out o = {.n = 0};
    int known[MAX_LIGHTS];
    copyString(env, name, g.name, sizeof g.name);
    copyString(env, type, g.type, sizeof g.type);
    copyString(env, groupClass, g.cls, sizeof g.cls);
    jsize count = lights ? (*env)->GetArrayLength(env, lights) : 0;
    pthread_mutex_lock(&lock);
    struct bridge *b = current(env);
    int knownCount = b ? lightIds(env, known) : 0;
    int valid = count > 0 && count <= MAX_LIGHTS && g.name[0]
            && (strcmp(g.type, "Entertainment") == 0 || strcmp(g.type, "LightGroup") == 0 || strcmp(g.type, "Room") == 0);
    if (valid) {
        (*env)->GetIntArrayRegion(env, lights, 0, count, g.lights);
        g.lightCount = count;
    }
    for (int i = 0; valid && i < count; i++) {
        int found = 0;
        for (int k = 0; k < knownCount; k++)
            found |= known[k] == g.lights[i];
        valid = found;
    }
    if (b == NULL) {
        unauthorized(&o, "/groups");
    } else if (!valid) {
        add(&o, "[{\"error\":{\"type\":7,\"address\":\"/groups\",\"description\":\"invalid value for parameter\"}}]");
    } else if (b->groupCount == MAX_GROUPS) {
        add(&o, "[{\"error\":{\"type\":301,\"address\":\"/groups\",\"description\":\"group table full\"}}]");
    } else {
        b->groups[b->groupCount++] = g;
        add(&o, "[{\"success\":{\"id\":\"%d\"}}]", b->groupCount);
    }
    pthread_mutex_unlock(&lock);
    return result(env, &o);
}

JNIEXPORT jboolean JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1startStreaming(JNIEnv *env, jclass cls) {
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (current(env) && activeGroup) {
        streaming = 1;
        colourCount = 0;
        setProperty(env, "hue.colourCount", "0");
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1stopStreaming(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean wasStreaming = streaming ? JNI_TRUE : JNI_FALSE;
    streaming = 0;
    pthread_mutex_unlock(&lock);
    return wasStreaming;
}

JNIEXPORT jboolean JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1isStreaming(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean on = streaming && current(env) ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return on;
}

/*
 * Fades the active group to a colour. PhilipsHueAPI passes red, green, blue and the transition in
 * ms under the names index, port, transitionTime and value. Returns -1 when not streaming.
 */
JNIEXPORT jint JNICALL
Java_com_fennero_blaze_hue_PhilipsHueAPI__1_1entertainmentChangeColorSmooth(JNIEnv *env, jclass cls, jint red, jint green, jint blue, jint transitionMs) {
    char text[64];
    jint sent = -1;
    pthread_mutex_lock(&lock);
    if (streaming && current(env)) {
        snprintf(text, sizeof text, "%d,%d,%d", (int)red, (int)green, (int)blue);
        setProperty(env, "hue.lastColour", text);
        snprintf(text, sizeof text, "%ld", ++colourCount);
        setProperty(env, "hue.colourCount", text);
        sent = 0;
    }
    pthread_mutex_unlock(&lock);
    return sent;
}
