/*
 * Stand-in for libaim-wrapper, the app's native renderer and segmenter (not available here).
 * A plain CPU engine: it reads the effect bundle through JniBridge (each folder a tab, each file
 * an effect), pushes tabs and effects to RenderEngine, keeps the submitted frame (rotated by its
 * orientation) and computes the result from it with the selected effect: a colour matrix read
 * from the effect file, a box blur for the slider value, or a blend with the custom background.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define MAX_TABS 16
#define MAX_EFFECTS 32
#define NAME_LEN 128

typedef enum { KIND_LIST, KIND_SLIDER, KIND_CUSTOM } TabKind;

typedef struct {
    char id[NAME_LEN];
    TabKind kind;
    int count;
    int selected;
    char effects[MAX_EFFECTS][NAME_LEN];
    float matrix[MAX_EFFECTS][12];
} TabInfo;

static TabInfo tabs[MAX_TABS];
static int tab_count;
static int current_tab;
static double slider_value;
static char background_path[1024];

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int *frame;          /* ARGB pixels of the kept frame, already rotated */
static int frame_w, frame_h;
static int *processed;      /* the processed frame the result is computed from */
static int result_w, result_h;
static volatile int progress;
static volatile int cancelled;
static int paused, surface_set;

static jobject bridge(JNIEnv *env, jclass *cls) {
    *cls = (*env)->FindClass(env, "com/norletix/core/JniBridge");
    jmethodID get = (*env)->GetStaticMethodID(env, *cls, "get", "()Lcom/norletix/core/JniBridge;");
    return (*env)->CallStaticObjectMethod(env, *cls, get);
}

static jstring call_string(JNIEnv *env, jobject obj, jclass cls, const char *name, jstring arg) {
    if (arg) {
        jmethodID m = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)Ljava/lang/String;");
        return (jstring) (*env)->CallObjectMethod(env, obj, m, arg);
    }
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()Ljava/lang/String;");
    return (jstring) (*env)->CallObjectMethod(env, obj, m);
}

static int cmp_names(const void *a, const void *b) {
    return strcmp((const char *) a, (const char *) b);
}

/* Lists a directory through JniBridge into names[], sorted; returns the count or -1. */
static int list_dir(JNIEnv *env, jobject br, jclass cls, const char *path, char names[][NAME_LEN], int max) {
    jmethodID m = (*env)->GetMethodID(env, cls, "listDirectoryFiles", "(Ljava/lang/String;)[Ljava/lang/String;");
    jobjectArray arr = (jobjectArray) (*env)->CallObjectMethod(env, br, m, (*env)->NewStringUTF(env, path));
    if ((*env)->ExceptionCheck(env) || arr == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    int n = (*env)->GetArrayLength(env, arr);
    if (n > max) n = max;
    for (int i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, arr, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(names[i], NAME_LEN, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    qsort(names, n, NAME_LEN, cmp_names);
    return n;
}

static jobjectArray string_array(JNIEnv *env, int n) {
    return (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
}

/* Hands the selected tab's effects to RenderEngine.setEffects in the form its kind needs. */
static void push_effects(JNIEnv *env) {
    if (current_tab >= tab_count) return;
    TabInfo *t = &tabs[current_tab];
    jclass cls = (*env)->FindClass(env, "com/norletix/core/RenderEngine");
    jobject engine = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "get", "()Lcom/norletix/core/RenderEngine;"));
    jstring id = (*env)->NewStringUTF(env, t->id);
    if (t->kind == KIND_SLIDER) {
        (*env)->CallVoidMethod(env, engine, (*env)->GetMethodID(env, cls, "setEffects", "(Ljava/lang/String;D)V"),
                id, slider_value);
    } else if (t->kind == KIND_CUSTOM) {
        (*env)->CallVoidMethod(env, engine, (*env)->GetMethodID(env, cls, "setEffects", "(Ljava/lang/String;)V"), id);
    } else {
        jobjectArray names = string_array(env, t->count);
        for (int i = 0; i < t->count; i++) {
            (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, t->effects[i]));
        }
        (*env)->CallVoidMethod(env, engine, (*env)->GetMethodID(env, cls, "setEffects", "(Ljava/lang/String;[Ljava/lang/String;I)V"),
                id, names, t->selected);
    }
}

static int find_tab(JNIEnv *env, jstring tab) {
    if (tab == NULL) return -1;
    const char *c = (*env)->GetStringUTFChars(env, tab, NULL);
    int found = -1;
    for (int i = 0; i < tab_count; i++) {
        if (strcmp(tabs[i].id, c) == 0) found = i;
    }
    (*env)->ReleaseStringUTFChars(env, tab, c);
    return found;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeInitEngine(JNIEnv *env, jobject thiz) {
    jclass cls;
    jobject br = bridge(env, &cls);
    jstring storage = call_string(env, br, cls, "getPermanentStoragePath", NULL);
    jstring bundle = call_string(env, br, cls, "getBundlePath", NULL);
    jboolean exists = (*env)->CallBooleanMethod(env, br,
            (*env)->GetMethodID(env, cls, "checkIfFileExists", "(Ljava/lang/String;)Z"), storage);
    if (!exists) {
        (*env)->CallBooleanMethod(env, br,
                (*env)->GetMethodID(env, cls, "copyDirectory", "(Ljava/lang/String;Ljava/lang/String;)Z"), bundle, storage);
        if ((*env)->ExceptionCheck(env)) return 1;
    }
    const char *root = (*env)->GetStringUTFChars(env, storage, NULL);
    static char dirs[MAX_TABS][NAME_LEN];
    int n = list_dir(env, br, cls, root, dirs, MAX_TABS);
    tab_count = 0;
    background_path[0] = '\0';
    for (int i = 0; i < n; i++) {
        TabInfo *t = &tabs[tab_count];
        char path[1024], files[MAX_EFFECTS][NAME_LEN];
        snprintf(path, sizeof path, "%s/%s", root, dirs[i]);
        int count = list_dir(env, br, cls, path, files, MAX_EFFECTS);
        if (count <= 0) continue;
        memset(t, 0, sizeof *t);
        snprintf(t->id, NAME_LEN, "%s", dirs[i]);
        t->kind = KIND_LIST;
        for (int k = 0; k < count; k++) {
            char file[1200];
            snprintf(file, sizeof file, "%s/%s", path, files[k]);
            char *dot = strrchr(files[k], '.');
            if (dot) *dot = '\0';
            snprintf(t->effects[k], NAME_LEN, "%s", files[k]);
            FILE *f = fopen(file, "r");
            if (strcmp(files[k], "slider") == 0) {
                t->kind = KIND_SLIDER;
                if (f && fscanf(f, "%lf", &slider_value) != 1) slider_value = 0;
            } else if (strcmp(files[k], "custom") == 0) {
                t->kind = KIND_CUSTOM;
            } else {
                for (int m = 0; m < 12; m++) {
                    t->matrix[k][m] = (m % 5 == 0) ? 1.0f : 0.0f; /* identity if the file is short */
                }
                for (int m = 0; f && m < 12 && fscanf(f, "%f", &t->matrix[k][m]) == 1; m++) {}
            }
            if (f) fclose(f);
        }
        t->count = count;
        tab_count++;
    }
    (*env)->ReleaseStringUTFChars(env, storage, root);
    if (tab_count == 0) return 2;
    current_tab = 0;

    jobjectArray ids = string_array(env, tab_count), names = string_array(env, tab_count);
    for (int i = 0; i < tab_count; i++) {
        jstring id = (*env)->NewStringUTF(env, tabs[i].id);
        (*env)->SetObjectArrayElement(env, ids, i, id);
        (*env)->SetObjectArrayElement(env, names, i, call_string(env, br, cls, "getLocalizedString", id));
    }
    jclass engine = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, engine, "setTabs",
            "([Ljava/lang/String;[Ljava/lang/String;I)V"), ids, names, current_tab);
    push_effects(env);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_norletix_core_RenderEngine_nativeIsGpuEnabled(JNIEnv *env, jobject thiz) {
    return JNI_FALSE;
}

/* The CPU engine owns no GL texture, so it names none (0). */
JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeGetWorkerSurfaceTextureId(JNIEnv *env, jobject thiz) {
    return 0;
}

/* Keeps pixels rotated clockwise by orientation; src is indexed (x, y) through a getter. */
static void keep_frame(int *src, int w, int h, int orientation) {
    int rot = ((orientation % 360) + 360) % 360;
    int ow = (rot == 90 || rot == 270) ? h : w, oh = (rot == 90 || rot == 270) ? w : h;
    int *out = malloc(sizeof(int) * ow * oh);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int dx = x, dy = y;
            if (rot == 90) { dx = h - 1 - y; dy = x; }
            else if (rot == 180) { dx = w - 1 - x; dy = h - 1 - y; }
            else if (rot == 270) { dx = y; dy = w - 1 - x; }
            out[dy * ow + dx] = src[y * w + x];
        }
    }
    pthread_mutex_lock(&lock);
    free(frame);
    frame = out;
    cancelled = 0;
    progress = 0;
    frame_w = ow;
    frame_h = oh;
    pthread_mutex_unlock(&lock);
}

static int clamp(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* Finds where Bitmap.copyPixelsToBuffer puts each channel: a pixel 0xFF112233 is copied and read back. */
static void channel_order(JNIEnv *env, int order[4]) {
    static int known[4] = {-1};
    if (known[0] < 0) {
        jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
        jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
        jobject config = (*env)->GetStaticObjectField(env, cc,
                (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
        jobject probe = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
                "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), 1, 1, config);
        (*env)->CallVoidMethod(env, probe, (*env)->GetMethodID(env, bc, "eraseColor", "(I)V"), (jint) 0xFF112233);
        unsigned char px[4];
        (*env)->CallVoidMethod(env, probe, (*env)->GetMethodID(env, bc, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"),
                (*env)->NewDirectByteBuffer(env, px, 4));
        for (int i = 0; i < 4; i++) {
            /* known[]: the byte index of alpha, red, green and blue */
            known[px[i] == 0xFF ? 0 : px[i] == 0x11 ? 1 : px[i] == 0x22 ? 2 : 3] = i;
        }
    }
    memcpy(order, known, sizeof known);
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeSetRgbaFrame(JNIEnv *env, jobject thiz,
        jint w, jint h, jobject buffer, jint orientation, jint memoryType) {
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buffer);
    if (p == NULL || w <= 0 || h <= 0) return 1;
    int o[4];
    channel_order(env, o);
    int *argb = malloc(sizeof(int) * w * h);
    for (int i = 0; i < w * h; i++) {
        unsigned char *q = p + 4 * i;
        argb[i] = (q[o[0]] << 24) | (q[o[1]] << 16) | (q[o[2]] << 8) | q[o[3]];
    }
    keep_frame(argb, w, h, orientation);
    free(argb);
    return 0;
}

/* NV21, as ImageConverter.toNv21 packs it: the Y plane, then quarter-size chroma as V, U byte pairs. */
JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeSetYuvFrame(JNIEnv *env, jobject thiz,
        jint w, jint h, jobject buffer, jint orientation, jint memoryType) {
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buffer);
    if (p == NULL || w <= 0 || h <= 0) return 1;
    unsigned char *vu = p + w * h;
    int *argb = malloc(sizeof(int) * w * h);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int c = (w / 2) * (y / 2 < h / 2 ? y / 2 : h / 2 - 1) + (x / 2 < w / 2 ? x / 2 : w / 2 - 1);
            int Y = p[y * w + x], V = vu[2 * c] - 128, U = vu[2 * c + 1] - 128;
            argb[y * w + x] = 0xFF000000 | (clamp(Y + 1.402 * V) << 16)
                    | (clamp(Y - 0.344 * U - 0.714 * V) << 8) | clamp(Y + 1.772 * U);
        }
    }
    keep_frame(argb, w, h, orientation);
    free(argb);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeGetProgress(JNIEnv *env, jobject thiz) {
    return progress;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeCancelProcessFrame(JNIEnv *env, jobject thiz) {
    cancelled = 1;
    progress = 0;
    return 0;
}

/*
 * Works through the kept frame row by row (progress 0..100). The previous result is dropped; a
 * cancel since the frame was set leaves no result.
 */
JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeProcessFrame(JNIEnv *env, jobject thiz, jobject bitmap) {
    progress = 0;
    pthread_mutex_lock(&lock);
    free(processed);
    processed = NULL;
    if (frame == NULL) {
        pthread_mutex_unlock(&lock);
        return 1;
    }
    int w = frame_w, h = frame_h;
    int *out = malloc(sizeof(int) * w * h);
    for (int y = 0; y < h; y++) {
        if (cancelled) {
            free(out);
            pthread_mutex_unlock(&lock);
            return 2;
        }
        memcpy(out + y * w, frame + y * w, sizeof(int) * w);
        progress = (y + 1) * 99 / h;
    }
    processed = out;
    result_w = w;
    result_h = h;
    pthread_mutex_unlock(&lock);
    progress = 100;
    return 0;
}

/* Loads the custom background scaled to w x h through BitmapFactory; NULL when it cannot be read. */
static int *load_background(JNIEnv *env, int w, int h) {
    if (background_path[0] == '\0') return NULL;
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jobject bmp = (*env)->CallStaticObjectMethod(env, factory, (*env)->GetStaticMethodID(env, factory,
            "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;"), (*env)->NewStringUTF(env, background_path));
    if ((*env)->ExceptionCheck(env) || bmp == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jobject scaled = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createScaledBitmap",
            "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;"), bmp, w, h, JNI_TRUE);
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, scaled, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
    int *px = malloc(sizeof(int) * w * h);
    (*env)->GetIntArrayRegion(env, arr, 0, w * h, px);
    return px;
}

/* Box blur through a summed-area table, radius in pixels. */
static void blur(const int *src, int *dst, int w, int h, int r) {
    long long *sum = calloc((size_t) (w + 1) * (h + 1) * 3, sizeof(long long));
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            for (int c = 0; c < 3; c++) {
                long long *s = sum + 3 * ((y + 1) * (w + 1) + x + 1) + c;
                *s = ((src[y * w + x] >> (16 - 8 * c)) & 0xFF) + s[-3] + s[-3 * (w + 1)] - s[-3 * (w + 1) - 3];
            }
        }
    }
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int x0 = x - r < 0 ? 0 : x - r, x1 = x + r + 1 > w ? w : x + r + 1;
            int y0 = y - r < 0 ? 0 : y - r, y1 = y + r + 1 > h ? h : y + r + 1;
            long long area = (long long) (x1 - x0) * (y1 - y0);
            int px = src[y * w + x] & 0xFF000000;
            for (int c = 0; c < 3; c++) {
                long long v = sum[3 * (y1 * (w + 1) + x1) + c] - sum[3 * (y0 * (w + 1) + x1) + c]
                        - sum[3 * (y1 * (w + 1) + x0) + c] + sum[3 * (y0 * (w + 1) + x0) + c];
                px |= (int) (v / area) << (16 - 8 * c);
            }
            dst[y * w + x] = px;
        }
    }
    free(sum);
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeCopyResult(JNIEnv *env, jobject thiz, jobject bitmap) {
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    TabInfo *t = current_tab < tab_count ? &tabs[current_tab] : NULL;
    int *background = (t && t->kind == KIND_CUSTOM) ? load_background(env, w, h) : NULL;
    pthread_mutex_lock(&lock);
    if (processed == NULL || w != result_w || h != result_h) {
        pthread_mutex_unlock(&lock);
        free(background);
        return 1;
    }
    int *out = malloc(sizeof(int) * w * h);
    if (t && t->kind == KIND_SLIDER) {
        blur(processed, out, w, h, (int) lround(slider_value * 20));
    } else {
        const float *m = (t && t->kind == KIND_LIST) ? t->matrix[t->selected] : NULL;
        for (int i = 0; i < w * h; i++) {
            int p = processed[i], r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            if (m) {
                int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3]);
                int ng = clamp(m[4] * r + m[5] * g + m[6] * b + m[7]);
                int nb = clamp(m[8] * r + m[9] * g + m[10] * b + m[11]);
                r = nr, g = ng, b = nb;
            } else if (background) {
                int q = background[i];
                r = (r + ((q >> 16) & 0xFF)) / 2, g = (g + ((q >> 8) & 0xFF)) / 2, b = (b + (q & 0xFF)) / 2;
            }
            out[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
    }
    pthread_mutex_unlock(&lock);
    free(background);
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, out);
    free(out);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeStartEngine(JNIEnv *env, jobject thiz) {
    return processed != NULL ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeSetSurface(JNIEnv *env, jobject thiz, jobject surface) {
    surface_set = surface != NULL;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeReleaseSurface(JNIEnv *env, jobject thiz) {
    surface_set = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeTickEngine(JNIEnv *env, jobject thiz) {
    return paused;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativePauseEngine(JNIEnv *env, jobject thiz) {
    paused = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeResumeEngine(JNIEnv *env, jobject thiz) {
    paused = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_RenderEngine_nativeStopEngine(JNIEnv *env, jobject thiz) {
    paused = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_ui_Tab_nativeSelectTab(JNIEnv *env, jclass cls, jstring tab) {
    int i = find_tab(env, tab);
    if (i < 0) return 1;
    current_tab = i;
    push_effects(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_ui_Effect_nativeSelectEffect(JNIEnv *env, jclass cls, jstring effect, jstring tab) {
    int i = find_tab(env, tab);
    if (i < 0 || effect == NULL) return 1;
    const char *c = (*env)->GetStringUTFChars(env, effect, NULL);
    int found = -1;
    for (int k = 0; k < tabs[i].count; k++) {
        if (strcmp(tabs[i].effects[k], c) == 0) found = k;
    }
    (*env)->ReleaseStringUTFChars(env, effect, c);
    if (found < 0) return 2;
    tabs[i].selected = found;
    current_tab = i;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_ui_Effect_nativeChangeSlider(JNIEnv *env, jclass cls, jstring tab, jstring effect, jdouble value) {
    int i = find_tab(env, tab);
    if (i < 0 || tabs[i].kind != KIND_SLIDER) return 1;
    slider_value = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletix_core_ui_Effect_nativeSetCustomImageBackground(JNIEnv *env, jclass cls,
        jstring tab, jstring effect, jstring path) {
    int i = find_tab(env, tab);
    if (i < 0 || path == NULL) return 1;
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(background_path, sizeof background_path, "%s", c);
    (*env)->ReleaseStringUTFChars(env, path, c);
    return 0;
}

/* A solid icon whose colour comes from a hash of the effect's name. */
JNIEXPORT jint JNICALL Java_com_norletix_core_ui_Effect_nativeGetIcon(JNIEnv *env, jclass cls, jstring tab, jstring effect, jobject bitmap) {
    if (effect == NULL || bitmap == NULL) return 1;
    const char *c = (*env)->GetStringUTFChars(env, effect, NULL);
    unsigned int hash = 2166136261u;
    for (const char *s = c; *s; s++) hash = (hash ^ (unsigned char) *s) * 16777619u;
    (*env)->ReleaseStringUTFChars(env, effect, c);
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "eraseColor", "(I)V"), (jint) (0xFF000000 | (hash & 0xFFFFFF)));
    return 0;
}
