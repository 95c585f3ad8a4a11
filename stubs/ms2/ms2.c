/*
 * Stand-in for the native library "ms2" (libms2.so) of the meeting client, which cannot be had.
 * It implements the JNI methods the app declares:
 *   com.wh2007.media.stream.H264Decoder  Open/Decode/GetYUVData/GetWidth/GetHeight/Close
 *     decodes what the app's own com.wh2007.media.stream.H264Encoder writes: 'W','H','V', mode,
 *     width and height (2 bytes each, big endian), then the I420 samples, mode 1 run-length coded
 *     (n < 128: n+1 literal samples; n >= 128: next sample n-125 times), mode 2 two 4-bit samples
 *     per byte. The picture comes out as tight I420 at the sent size.
 *   com.wh2007.media.stream.GLDraw, GLDrawScale, MSDraw  xCreate/xDraw/xDestroy (+ xConvertData)
 *     keep the sizes they are given and accept and count the frames; nothing is shown.
 * Handles are small integers (1..MAX_OBJECTS), 0 means failure.
 * For tests, stubs.server.ms2.Ms2Probe reads the counters (frames drawn and decoded, last drawn size,
 * frames drawn per size).
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libms2.so ms2.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_OBJECTS 4096

enum { FREE = 0, DECODER, DRAW };

typedef struct {
    int kind;
    int width, height;          /* decoded picture, or frame size given to xCreate */
    unsigned char *yuv;         /* decoder output */
    int converted;              /* MSDraw: a frame waits for xDraw */
} object_t;

static object_t objects[MAX_OBJECTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static long drawn_frames, decoded_frames;
static int last_width, last_height;
/* frames drawn per frame size, for the first MAX_SIZES sizes seen */
#define MAX_SIZES 32
static int size_width[MAX_SIZES], size_height[MAX_SIZES];
static long size_frames[MAX_SIZES];

static int new_object(int kind, int width, int height)
{
    int handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 1; i < MAX_OBJECTS; i++) {
        if (objects[i].kind == FREE) {
            memset(&objects[i], 0, sizeof(object_t));
            objects[i].kind = kind;
            objects[i].width = width;
            objects[i].height = height;
            handle = i;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

static object_t *find(int handle, int kind)
{
    if (handle <= 0 || handle >= MAX_OBJECTS || objects[handle].kind != kind) {
        return NULL;
    }
    return &objects[handle];
}

static void free_object(int handle, int kind)
{
    pthread_mutex_lock(&lock);
    object_t *o = find(handle, kind);
    if (o != NULL) {
        free(o->yuv);
        memset(o, 0, sizeof(object_t));
    }
    pthread_mutex_unlock(&lock);
}

static jint count_frame(object_t *o)
{
    pthread_mutex_lock(&lock);
    drawn_frames++;
    last_width = o->width;
    last_height = o->height;
    for (int i = 0; i < MAX_SIZES; i++) {
        if (size_frames[i] == 0 || (size_width[i] == o->width && size_height[i] == o->height)) {
            size_width[i] = o->width;
            size_height[i] = o->height;
            size_frames[i]++;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Counts a frame of the drawing object if it carries a whole I420 picture of the object's size. */
static jint draw_frame(JNIEnv *env, int handle, jbyteArray yuv)
{
    object_t *o = find(handle, DRAW);
    if (o == NULL || yuv == NULL || (*env)->GetArrayLength(env, yuv) < o->width * o->height * 3 / 2) {
        return -1;
    }
    return count_frame(o);
}

/* ---- H264Decoder ---- */

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_H264Decoder_Open(JNIEnv *env, jobject self)
{
    return new_object(DECODER, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_H264Decoder_Decode(JNIEnv *env, jobject self, jint handle,
        jbyteArray buffer, jint len, jboolean info)
{
    object_t *o = find(handle, DECODER);
    if (o == NULL || buffer == NULL || len < 8 || len > (*env)->GetArrayLength(env, buffer)) {
        return -1;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, buffer, NULL);
    const unsigned char *src = (const unsigned char *) in;
    int width = src[4] << 8 | src[5], height = src[6] << 8 | src[7];
    int size = width * height * 3 / 2, out = 0, ret = -1;
    if (src[0] == 'W' && src[1] == 'H' && src[2] == 'V' && width > 0 && height > 0) {
        unsigned char *yuv = malloc(size);
        int pos = 8;
        if (src[3] == 1) {
            while (pos < len && out < size) {
                int n = src[pos++];
                if (n < 128) {
                    for (int k = 0; k <= n && pos < len && out < size; k++) {
                        yuv[out++] = src[pos++];
                    }
                } else if (pos < len) {
                    for (int k = 0; k < n - 125 && out < size; k++) {
                        yuv[out++] = src[pos];
                    }
                    pos++;
                }
            }
        } else if (src[3] == 2) {
            for (; pos < len && out < size; pos++) {
                yuv[out++] = (src[pos] & 0xF0) | 0x08;
                if (out < size) {
                    yuv[out++] = (src[pos] << 4 & 0xF0) | 0x08;
                }
            }
        }
        if (out == size) {
            free(o->yuv);
            o->yuv = yuv;
            o->width = width;
            o->height = height;
            pthread_mutex_lock(&lock);
            decoded_frames++;
            pthread_mutex_unlock(&lock);
            ret = 0;
        } else {
            free(yuv);
        }
    }
    (*env)->ReleaseByteArrayElements(env, buffer, in, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_H264Decoder_GetYUVData(JNIEnv *env, jobject self, jint handle,
        jbyteArray yuv)
{
    object_t *o = find(handle, DECODER);
    if (o == NULL || o->yuv == NULL || yuv == NULL) {
        return -1;
    }
    int size = o->width * o->height * 3 / 2, cap = (*env)->GetArrayLength(env, yuv);
    (*env)->SetByteArrayRegion(env, yuv, 0, size < cap ? size : cap, (const jbyte *) o->yuv);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_H264Decoder_GetWidth(JNIEnv *env, jobject self, jint handle)
{
    object_t *o = find(handle, DECODER);
    return o == NULL ? 0 : o->width;
}

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_H264Decoder_GetHeight(JNIEnv *env, jobject self, jint handle)
{
    object_t *o = find(handle, DECODER);
    return o == NULL ? 0 : o->height;
}

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_H264Decoder_Close(JNIEnv *env, jobject self, jint handle)
{
    free_object(handle, DECODER);
    return 0;
}

/* ---- GLDraw ---- */

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_GLDraw_xCreate(JNIEnv *env, jobject self, jobject surface,
        jint width, jint height, jint surfaceWidth, jint surfaceHeight, jint drawType)
{
    return width > 0 && height > 0 ? new_object(DRAW, width, height) : 0;
}

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_GLDraw_xDraw(JNIEnv *env, jobject self, jint handle, jbyteArray yuv)
{
    return draw_frame(env, handle, yuv);
}

JNIEXPORT void JNICALL Java_com_wh2007_media_stream_GLDraw_xDestroy(JNIEnv *env, jobject self, jint handle)
{
    free_object(handle, DRAW);
}

/* ---- GLDrawScale ---- */

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_GLDrawScale_xCreate(JNIEnv *env, jobject self, jobject surface,
        jint width, jint height, jint viewWidth, jint viewHeight)
{
    return width > 0 && height > 0 ? new_object(DRAW, width, height) : 0;
}

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_GLDrawScale_xDraw(JNIEnv *env, jobject self, jint handle,
        jint offsetX, jint offsetY, jint offsetS, jbyteArray yuv)
{
    return draw_frame(env, handle, yuv);
}

JNIEXPORT void JNICALL Java_com_wh2007_media_stream_GLDrawScale_xDestroy(JNIEnv *env, jobject self, jint handle)
{
    free_object(handle, DRAW);
}

/* ---- MSDraw ---- */

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_MSDraw_xCreate(JNIEnv *env, jobject self,
        jint width, jint height, jint surfaceWidth, jint surfaceHeight, jint drawType)
{
    return width > 0 && height > 0 ? new_object(DRAW, width, height) : 0;
}

JNIEXPORT void JNICALL Java_com_wh2007_media_stream_MSDraw_xConvertData(JNIEnv *env, jobject self, jint handle,
        jbyteArray stream)
{
    object_t *o = find(handle, DRAW);
    if (o != NULL && stream != NULL && (*env)->GetArrayLength(env, stream) >= o->width * o->height * 3 / 2) {
        o->converted = 1;
    }
}

JNIEXPORT jint JNICALL Java_com_wh2007_media_stream_MSDraw_xDraw(JNIEnv *env, jobject self, jint handle, jobject surface)
{
    object_t *o = find(handle, DRAW);
    if (o == NULL || !o->converted) {
        return -1;
    }
    o->converted = 0;
    return count_frame(o);
}

JNIEXPORT void JNICALL Java_com_wh2007_media_stream_MSDraw_xDestroy(JNIEnv *env, jobject self, jint handle)
{
    free_object(handle, DRAW);
}

/* ---- counters for tests (stubs.server.ms2.Ms2Probe) ---- */

JNIEXPORT jlong JNICALL Java_stubs_server_ms2_Ms2Probe_drawnFrames(JNIEnv *env, jclass cls)
{
    return drawn_frames;
}

JNIEXPORT jlong JNICALL Java_stubs_server_ms2_Ms2Probe_decodedFrames(JNIEnv *env, jclass cls)
{
    return decoded_frames;
}

JNIEXPORT jint JNICALL Java_stubs_server_ms2_Ms2Probe_lastDrawWidth(JNIEnv *env, jclass cls)
{
    return last_width;
}

JNIEXPORT jint JNICALL Java_stubs_server_ms2_Ms2Probe_lastDrawHeight(JNIEnv *env, jclass cls)
{
    return last_height;
}

JNIEXPORT jlong JNICALL Java_stubs_server_ms2_Ms2Probe_framesDrawnAt(JNIEnv *env, jclass cls, jint width, jint height)
{
    long n = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SIZES; i++) {
        if (size_frames[i] != 0 && size_width[i] == width && size_height[i] == height) {
            n = size_frames[i];
        }
    }
    pthread_mutex_unlock(&lock);
    return n;
}
