/*
 * Stand-in for the app's native media engine (libvidsitengine), which is not part of this
 * source. It lets the Java code run: the audio player reads PCM WAV files in the exported
 * format (16-bit, 2 channels, 44100 Hz) and nothing else; the renderer draws no pixels and
 * only counts the frames drawn since init into a viewport that resize has made non-empty; the
 * screen is a flat YUV 4:2:0 frame whose luma is that count; the movie writer appends the
 * encoded bytes, header first, to one raw H.264 file named by the environment variable
 * VIDSIT_MOVIE_FILE.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_AUDIO 16
#define RANGE_SECONDS 0.5 /* MediaGrabber.m_nRangeTime */
#define SAMPLE_RATE 44100
#define BLOCK_ALIGN 4 /* 16-bit stereo */
#define BYTE_RATE (SAMPLE_RATE * BLOCK_ALIGN)

typedef struct {
    FILE *file;
    long dataOffset;
    long dataSize;
    long position; /* bytes into the data chunk */
} Audio;

static Audio audios[MAX_AUDIO];

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static int le16(const unsigned char *p) { return p[0] | p[1] << 8; }

static Audio *openAudio(jint index) {
    return index >= 0 && index < MAX_AUDIO && audios[index].file ? &audios[index] : NULL;
}

/* Finds the fmt and data chunks; returns 0 for a PCM WAV in the exported format. */
static int readWav(Audio *a) {
    unsigned char head[12], chunk[8], fmt[16];
    int fmtOk = 0;
    if (fread(head, 1, 12, a->file) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4))
        return -1;
    while (fread(chunk, 1, 8, a->file) == 8) {
        long size = le32(chunk + 4);
        if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
            if (fread(fmt, 1, 16, a->file) != 16)
                return -1;
            fmtOk = le16(fmt) == 1 && le16(fmt + 2) == 2 && le32(fmt + 4) == SAMPLE_RATE && le16(fmt + 14) == 16;
            size -= 16;
        } else if (!memcmp(chunk, "data", 4)) {
            a->dataOffset = ftell(a->file);
            a->dataSize = size;
            return fmtOk ? 0 : -1;
        }
        fseek(a->file, size + (size & 1), SEEK_CUR);
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_milanor_vidsitlib_player_VideoPlayerActivity_nativeOpenAudio(JNIEnv *env, jclass cls, jstring path) {
    for (int i = 0; i < MAX_AUDIO; i++) {
        if (audios[i].file)
            continue;
        const char *name = (*env)->GetStringUTFChars(env, path, NULL);
        Audio a = {fopen(name, "rb")};
        (*env)->ReleaseStringUTFChars(env, path, name);
        if (!a.file)
            return -1;
        if (readWav(&a)) {
            fclose(a.file);
            return -1;
        }
        audios[i] = a;
        return i;
    }
    return -1;
}

JNIEXPORT jdouble JNICALL Java_com_milanor_vidsitlib_player_VideoPlayerActivity_nativeGetTotalTime(JNIEnv *env, jclass cls, jint index) {
    Audio *a = openAudio(index);
    return a ? (double) a->dataSize / BYTE_RATE : 0;
}

/* The real player starts decoding in the background here; this one reads on demand. */
JNIEXPORT void JNICALL Java_com_milanor_vidsitlib_player_VideoPlayerActivity_nativeThreadStart(JNIEnv *env, jclass cls, jint index) {
}

JNIEXPORT jint JNICALL Java_com_milanor_vidsitlib_player_VideoPlayerActivity_nativeUpdateAudio(JNIEnv *env, jclass cls, jint index, jdouble seconds, jint size, jbyteArray buf) {
    Audio *a = openAudio(index);
    if (!a)
        return -1;
    if (fabs(seconds - (double) a->position / BYTE_RATE) > RANGE_SECONDS)
        return -2;
    long n = a->dataSize - a->position;
    if (n > size)
        n = size;
    if (n > (*env)->GetArrayLength(env, buf))
        n = (*env)->GetArrayLength(env, buf);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    fseek(a->file, a->dataOffset + a->position, SEEK_SET);
    n = fread(bytes, 1, n, a->file);
    (*env)->ReleaseByteArrayElements(env, buf, bytes, 0);
    a->position += n;
    return n;
}

JNIEXPORT jint JNICALL Java_com_milanor_vidsitlib_player_VideoPlayerActivity_nativeSeek(JNIEnv *env, jclass cls, jint index, jdouble seconds) {
    Audio *a = openAudio(index);
    if (!a)
        return -1;
    long position = (long) (seconds * SAMPLE_RATE) * BLOCK_ALIGN;
    a->position = position < 0 ? 0 : position > a->dataSize ? a->dataSize : position;
    return 0;
}

JNIEXPORT void JNICALL Java_com_milanor_vidsitlib_player_VideoPlayerActivity_nativeClose(JNIEnv *env, jclass cls, jint index) {
    Audio *a = openAudio(index);
    if (a) {
        fclose(a->file);
        a->file = NULL;
    }
}

static int rendering;
static long viewportPixels;
static long framesDrawn;

JNIEXPORT void JNICALL Java_com_milanor_vidsitlib_highencoder_GLPlayerRenderer_NativeRenderInit(JNIEnv *env, jobject obj) {
    rendering = 1;
    viewportPixels = 0;
    framesDrawn = 0;
}

JNIEXPORT void JNICALL Java_com_milanor_vidsitlib_highencoder_GLPlayerRenderer_NativeRenderResize(JNIEnv *env, jobject obj, jint w, jint h) {
    viewportPixels = (long) w * h;
}

JNIEXPORT void JNICALL Java_com_milanor_vidsitlib_highencoder_GLPlayerRenderer_NativeRenderFrame(JNIEnv *env, jobject obj) {
    if (rendering && viewportPixels > 0)
        framesDrawn++;
}

JNIEXPORT void JNICALL Java_com_milanor_vidsitlib_highencoder_GLPlayerRenderer_NativeRenderFinit(JNIEnv *env, jobject obj) {
    rendering = 0;
    framesDrawn = 0;
}

JNIEXPORT void JNICALL Java_com_milanor_vidsitlib_highencoder_EncodeThread_getScreenBuff(JNIEnv *env, jclass cls, jbyteArray buf, jint len) {
    if (len > (*env)->GetArrayLength(env, buf))
        len = (*env)->GetArrayLength(env, buf);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    int luma = len * 2 / 3;
    memset(bytes, (int) (framesDrawn % 256), luma);
    memset(bytes + luma, 128, len - luma);
    (*env)->ReleaseByteArrayElements(env, buf, bytes, 0);
}

static jint writeMovie(JNIEnv *env, jbyteArray data, jint count, const char *mode) {
    const char *name = getenv("VIDSIT_MOVIE_FILE");
    FILE *movie = name ? fopen(name, mode) : NULL;
    if (!movie)
        return -1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jint written = fwrite(bytes, 1, count, movie);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    fclose(movie);
    return written;
}

/* The header starts a new movie file. */
JNIEXPORT jint JNICALL Java_com_milanor_vidsitlib_highencoder_EncodeThread_writeEncodedVideoHeader(JNIEnv *env, jclass cls, jbyteArray data, jint count) {
    return writeMovie(env, data, count, "wb");
}

JNIEXPORT jint JNICALL Java_com_milanor_vidsitlib_highencoder_EncodeThread_writeEncodedVideoBuff(JNIEnv *env, jclass cls, jbyteArray data, jint count, jdouble seconds, jint flags) {
    return writeMovie(env, data, count, "ab");
}
