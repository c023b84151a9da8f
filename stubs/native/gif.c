/*
 * Stand-in for the native library "gif" that com.netease.share.gif.GifImageNative loads; the
 * library itself is not to be had. Written from its callers over Debian's giflib (libgif-dev);
 * the build compiles it to target/native/libgif.so. Only the natives GifDrawable calls.
 *
 * Opening fills metaData with {width, height, frame count} and returns a handle (> 0); a source
 * that is not a readable GIF throws GifIOException. seekToFrame writes the frame composed over the
 * ones before it (disposal and transparency applied) as width * height ARGB ints; getDuration
 * gives a frame's delay in ms; getLoopCount the NETSCAPE loop count (0 = forever, 1 without one).
 */
#include <jni.h>
#include <gif_lib.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct {
    GifFileType *gif;
    int width, height;
    uint32_t *canvas;   /* frame `drawn` composed */
    uint32_t *saved;    /* the canvas before a frame that restores the previous one */
    int drawn;          /* -1: nothing drawn */
} GifInfo;

static GifInfo **infos;
static int infoCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static GifInfo *infoOf(jint handle) {
    GifInfo *info = NULL;
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= infoCount) {
        info = infos[handle - 1];
    }
    pthread_mutex_unlock(&lock);
    return info;
}

static void throwGif(JNIEnv *env, const char *message) {
    if (message == NULL) {
        message = "Not a readable GIF";
    }
    jclass cls = (*env)->FindClass(env, "com/netease/share/gif/GifIOException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

static jint opened(JNIEnv *env, jintArray metaData, GifFileType *gif, int error) {
    if (gif == NULL) {
        throwGif(env, GifErrorString(error));
        return 0;
    }
    if (DGifSlurp(gif) != GIF_OK || gif->ImageCount < 1 || gif->SWidth < 1 || gif->SHeight < 1) {
        const char *message = gif->Error ? GifErrorString(gif->Error) : "No image in GIF";
        DGifCloseFile(gif, NULL);
        throwGif(env, message);
        return 0;
    }
    GifInfo *info = calloc(1, sizeof(GifInfo));
    info->gif = gif;
    info->width = gif->SWidth;
    info->height = gif->SHeight;
    info->canvas = calloc((size_t) info->width * info->height, sizeof(uint32_t));
    info->saved = calloc((size_t) info->width * info->height, sizeof(uint32_t));
    info->drawn = -1;

    pthread_mutex_lock(&lock);
    int slot = 0;
    while (slot < infoCount && infos[slot] != NULL) {
        slot++;
    }
    if (slot == infoCount) {
        infos = realloc(infos, sizeof(GifInfo *) * (infoCount + 1));
        infoCount++;
    }
    infos[slot] = info;
    pthread_mutex_unlock(&lock);

    jint meta[3] = {info->width, info->height, gif->ImageCount};
    (*env)->SetIntArrayRegion(env, metaData, 0, 3, meta);
    return slot + 1;
}

typedef struct {
    int fd;
    jlong left;
} FdSource;

/* Reads from the descriptor's current position, at most `left` bytes in all. */
static int readFd(GifFileType *gif, GifByteType *buffer, int length) {
    FdSource *source = gif->UserData;
    if (length > source->left) {
        length = (int) source->left;
    }
    int done = 0;
    while (done < length) {
        ssize_t n = read(source->fd, buffer + done, length - done);
        if (n <= 0) {
            break;
        }
        done += n;
    }
    source->left -= done;
    return done;
}

JNIEXPORT jint JNICALL Java_com_netease_share_gif_GifImageNative_openFd(JNIEnv *env, jclass cls,
        jintArray metaData, jobject fileDescriptor, jlong length) {
    jclass fdClass = (*env)->GetObjectClass(env, fileDescriptor);
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    /* AssetFileDescriptor.UNKNOWN_LENGTH (-1): up to the end */
    FdSource source = {(*env)->GetIntField(env, fileDescriptor, fdField), length < 0 ? INT64_MAX : length};
    int error = 0;
    GifFileType *gif = DGifOpen(&source, readFd, &error);
    return opened(env, metaData, gif, error);
}

JNIEXPORT jint JNICALL Java_com_netease_share_gif_GifImageNative_openFile(JNIEnv *env, jclass cls,
        jintArray metaData, jstring fileName) {
    if (fileName == NULL) {
        throwGif(env, "No file name");
        return 0;
    }
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    int error = 0;
    GifFileType *gif = DGifOpenFileName(name, &error);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    return opened(env, metaData, gif, error);
}

JNIEXPORT void JNICALL Java_com_netease_share_gif_GifImageNative_free(JNIEnv *env, jclass cls,
        jint handle) {
    GifInfo *info = NULL;
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= infoCount) {
        info = infos[handle - 1];
        infos[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (info != NULL) {
        DGifCloseFile(info->gif, NULL);
        free(info->canvas);
        free(info->saved);
        free(info);
    }
}

static GraphicsControlBlock controlOf(GifFileType *gif, int index) {
    GraphicsControlBlock gcb = {DISPOSAL_UNSPECIFIED, false, 0, NO_TRANSPARENT_COLOR};
    DGifSavedExtensionToGCB(gif, index, &gcb);
    return gcb;
}

static void drawFrame(GifInfo *info, int index) {
    GifFileType *gif = info->gif;
    SavedImage *image = &gif->SavedImages[index];
    GifImageDesc *desc = &image->ImageDesc;
    ColorMapObject *colors = desc->ColorMap != NULL ? desc->ColorMap : gif->SColorMap;
    int transparent = controlOf(gif, index).TransparentColor;
    if (colors == NULL || image->RasterBits == NULL) {
        return;
    }
    for (int y = 0; y < desc->Height; y++) {
        int cy = desc->Top + y;
        if (cy < 0 || cy >= info->height) {
            continue;
        }
        for (int x = 0; x < desc->Width; x++) {
            int cx = desc->Left + x;
            int color = image->RasterBits[y * desc->Width + x];
            if (cx < 0 || cx >= info->width || color == transparent || color >= colors->ColorCount) {
                continue;
            }
            GifColorType c = colors->Colors[color];
            info->canvas[cy * info->width + cx] = 0xFF000000u | (c.Red << 16) | (c.Green << 8) | c.Blue;
        }
    }
}

/* Undoes frame `index` as its disposal says, before the next one is drawn. */
static void disposeFrame(GifInfo *info, int index) {
    GifImageDesc *desc = &info->gif->SavedImages[index].ImageDesc;
    int mode = controlOf(info->gif, index).DisposalMode;
    if (mode == DISPOSE_BACKGROUND) {
        for (int y = desc->Top; y < desc->Top + desc->Height && y < info->height; y++) {
            for (int x = desc->Left; x < desc->Left + desc->Width && x < info->width; x++) {
                if (x >= 0 && y >= 0) {
                    info->canvas[y * info->width + x] = 0;
                }
            }
        }
    } else if (mode == DISPOSE_PREVIOUS) {
        memcpy(info->canvas, info->saved, sizeof(uint32_t) * info->width * info->height);
    }
}

JNIEXPORT void JNICALL Java_com_netease_share_gif_GifImageNative_seekToFrame(JNIEnv *env, jclass cls,
        jint handle, jint index, jintArray bitmap) {
    GifInfo *info = infoOf(handle);
    if (info == NULL || bitmap == NULL) {
        return;
    }
    if (index >= info->gif->ImageCount) {
        index = info->gif->ImageCount - 1;
    }
    if (index < 0) {
        index = 0;
    }
    if (index < info->drawn) {
        memset(info->canvas, 0, sizeof(uint32_t) * info->width * info->height);
        info->drawn = -1;
    }
    while (info->drawn < index) {
        if (info->drawn >= 0) {
            disposeFrame(info, info->drawn);
        }
        int next = info->drawn + 1;
        if (controlOf(info->gif, next).DisposalMode == DISPOSE_PREVIOUS) {
            memcpy(info->saved, info->canvas, sizeof(uint32_t) * info->width * info->height);
        }
        drawFrame(info, next);
        info->drawn = next;
    }
    jsize size = (*env)->GetArrayLength(env, bitmap);
    jsize pixels = info->width * info->height;
    (*env)->SetIntArrayRegion(env, bitmap, 0, size < pixels ? size : pixels, (const jint *) info->canvas);
}

JNIEXPORT jint JNICALL Java_com_netease_share_gif_GifImageNative_getDuration(JNIEnv *env, jclass cls,
        jint handle, jint index) {
    GifInfo *info = infoOf(handle);
    if (info == NULL || index < 0 || index >= info->gif->ImageCount) {
        return 0;
    }
    return controlOf(info->gif, index).DelayTime * 10;
}

JNIEXPORT jint JNICALL Java_com_netease_share_gif_GifImageNative_getLoopCount(JNIEnv *env, jclass cls,
        jint handle) {
    GifInfo *info = infoOf(handle);
    if (info == NULL) {
        return 0;
    }
    SavedImage *first = &info->gif->SavedImages[0];
    for (int i = 0; i + 1 < first->ExtensionBlockCount; i++) {
        ExtensionBlock *app = &first->ExtensionBlocks[i];
        ExtensionBlock *data = &first->ExtensionBlocks[i + 1];
        if (app->Function == APPLICATION_EXT_FUNC_CODE && app->ByteCount >= 11
                && memcmp(app->Bytes, "NETSCAPE2.0", 11) == 0
                && data->Function == CONTINUE_EXT_FUNC_CODE && data->ByteCount >= 3
                && data->Bytes[0] == 1) {
            return data->Bytes[1] | (data->Bytes[2] << 8);
        }
    }
    return 1;
}
