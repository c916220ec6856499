/*
 * Stand-in for the gifflen native GIF encoder that gifcam/Giffle loads (libgifflen).
 * Writes an animated GIF89a, frame by frame: each frame's colours are cut down to the palette
 * size by median cut over a 15-bit histogram, and its pixels are LZW-compressed.
 * One encoder at a time, as the Java side uses it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BINS 32768

static FILE *out;
static int width, height, colors, delay;
static int *pixels;
static unsigned char *indices;

static long hist[BINS], sumR[BINS], sumG[BINS], sumB[BINS];
static short lookup[BINS];
static unsigned char palette[256][3];

typedef struct { int lo[3], hi[3]; long count; } Box;

static void put16(int v) { fputc(v & 255, out); fputc((v >> 8) & 255, out); }

static int bin(int r, int g, int b) { return (r << 10) | (g << 5) | b; }

/* Narrows the box to its used bins and counts its pixels. */
static void shrink(Box *box) {
    int lo[3] = {31, 31, 31}, hi[3] = {0, 0, 0};
    box->count = 0;
    for (int r = box->lo[0]; r <= box->hi[0]; r++)
        for (int g = box->lo[1]; g <= box->hi[1]; g++)
            for (int b = box->lo[2]; b <= box->hi[2]; b++) {
                long n = hist[bin(r, g, b)];
                if (!n) continue;
                int c[3] = {r, g, b};
                for (int k = 0; k < 3; k++) {
                    if (c[k] < lo[k]) lo[k] = c[k];
                    if (c[k] > hi[k]) hi[k] = c[k];
                }
                box->count += n;
            }
    memcpy(box->lo, lo, sizeof lo);
    memcpy(box->hi, hi, sizeof hi);
}

/* Cuts the box across its longest side where half of its pixels lie on each side. */
static void split(Box *box, Box *other) {
    int axis = 0;
    for (int k = 1; k < 3; k++)
        if (box->hi[k] - box->lo[k] > box->hi[axis] - box->lo[axis]) axis = k;
    long half = box->count / 2, seen = 0;
    int cut = box->lo[axis];
    for (int v = box->lo[axis]; v < box->hi[axis]; v++) {
        int lo[3], hi[3];
        memcpy(lo, box->lo, sizeof lo);
        memcpy(hi, box->hi, sizeof hi);
        lo[axis] = hi[axis] = v;
        for (int r = lo[0]; r <= hi[0]; r++)
            for (int g = lo[1]; g <= hi[1]; g++)
                for (int b = lo[2]; b <= hi[2]; b++) seen += hist[bin(r, g, b)];
        cut = v;
        if (seen >= half) break;
    }
    *other = *box;
    box->hi[axis] = cut;
    other->lo[axis] = cut + 1;
    shrink(box);
    shrink(other);
}

static int quantise(int n) {
    memset(hist, 0, sizeof hist);
    memset(sumR, 0, sizeof sumR);
    memset(sumG, 0, sizeof sumG);
    memset(sumB, 0, sizeof sumB);
    for (int i = 0; i < n; i++) {
        int p = pixels[i], r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
        int k = bin(r >> 3, g >> 3, b >> 3);
        hist[k]++; sumR[k] += r; sumG[k] += g; sumB[k] += b;
    }
    Box boxes[256];
    int count = 1;
    boxes[0] = (Box){{0, 0, 0}, {31, 31, 31}, 0};
    shrink(&boxes[0]);
    while (count < colors) {
        int best = -1;
        for (int i = 0; i < count; i++) {
            Box *b = &boxes[i];
            if (b->lo[0] == b->hi[0] && b->lo[1] == b->hi[1] && b->lo[2] == b->hi[2]) continue;
            if (best < 0 || b->count > boxes[best].count) best = i;
        }
        if (best < 0) break;
        split(&boxes[best], &boxes[count++]);
    }
    for (int i = 0; i < count; i++) {
        long n = 0, r = 0, g = 0, b = 0;
        Box *x = &boxes[i];
        for (int rr = x->lo[0]; rr <= x->hi[0]; rr++)
            for (int gg = x->lo[1]; gg <= x->hi[1]; gg++)
                for (int bb = x->lo[2]; bb <= x->hi[2]; bb++) {
                    int k = bin(rr, gg, bb);
                    n += hist[k]; r += sumR[k]; g += sumG[k]; b += sumB[k];
                }
        if (n) { r /= n; g /= n; b /= n; }
        palette[i][0] = r; palette[i][1] = g; palette[i][2] = b;
    }
    memset(lookup, -1, sizeof lookup);
    for (int i = 0; i < n; i++) {
        int p = pixels[i], r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
        int k = bin(r >> 3, g >> 3, b >> 3);
        if (lookup[k] < 0) {
            long bestDist = -1;
            for (int c = 0; c < count; c++) {
                long dr = r - palette[c][0], dg = g - palette[c][1], db = b - palette[c][2];
                long d = dr * dr + dg * dg + db * db;
                if (bestDist < 0 || d < bestDist) { bestDist = d; lookup[k] = c; }
            }
        }
        indices[i] = lookup[k];
    }
    return count;
}

/* LZW output: variable-width codes packed LSB first into sub-blocks of up to 255 bytes. */
static unsigned char block[256];
static int blockLen, bitBuf, bitCount;

static void emit(int code, int size) {
    bitBuf |= code << bitCount;
    bitCount += size;
    while (bitCount >= 8) {
        block[blockLen++] = bitBuf & 255;
        bitBuf >>= 8;
        bitCount -= 8;
        if (blockLen == 255) { fputc(255, out); fwrite(block, 1, 255, out); blockLen = 0; }
    }
}

#define HASH 5003
static int hashKey[HASH], hashCode[HASH];

static void lzw(int minSize, int n) {
    int clear = 1 << minSize, end = clear + 1, next = end + 1, size = minSize + 1;
    blockLen = bitBuf = bitCount = 0;
    memset(hashKey, -1, sizeof hashKey);
    fputc(minSize, out);
    emit(clear, size);
    int prefix = indices[0];
    for (int i = 1; i < n; i++) {
        int c = indices[i], key = (prefix << 8) | c, h = key % HASH;
        while (hashKey[h] >= 0 && hashKey[h] != key) h = (h + 1) % HASH;
        if (hashKey[h] == key) { prefix = hashCode[h]; continue; }
        emit(prefix, size);
        if (next < 4096) {
            hashKey[h] = key;
            hashCode[h] = next;
            if (next++ == (1 << size) && size < 12) size++;
        } else {
            emit(clear, size);
            memset(hashKey, -1, sizeof hashKey);
            next = end + 1;
            size = minSize + 1;
        }
        prefix = c;
    }
    emit(prefix, size);
    if (next == (1 << size) && size < 12) size++;
    emit(end, size);
    if (bitCount > 0) emit(0, 8 - bitCount);
    if (blockLen) { fputc(blockLen, out); fwrite(block, 1, blockLen, out); }
    fputc(0, out);
}

JNIEXPORT void JNICALL Java_com_soltera_pomaquy_gifcam_Giffle_Close(JNIEnv *env, jobject self) {
    if (out) {
        fputc(';', out);
        fclose(out);
        out = NULL;
    }
    free(pixels);
    free(indices);
    pixels = NULL;
    indices = NULL;
}

JNIEXPORT jint JNICALL Java_com_soltera_pomaquy_gifcam_Giffle_Init(JNIEnv *env, jobject self, jstring path,
        jint w, jint h, jint numColors, jint quality, jint frameDelay) {
    Java_com_soltera_pomaquy_gifcam_Giffle_Close(env, self);
    if (w <= 0 || h <= 0 || w > 65535 || h > 65535) return -1;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (!name) return -1;
    out = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!out) return -2;
    width = w; height = h; delay = frameDelay;
    colors = numColors < 2 ? 2 : numColors > 256 ? 256 : numColors;
    pixels = malloc(sizeof(int) * w * h);
    indices = malloc((size_t) w * h);
    if (!pixels || !indices) { Java_com_soltera_pomaquy_gifcam_Giffle_Close(env, self); return -1; }
    fwrite("GIF89a", 1, 6, out);
    put16(w); put16(h);
    fputc(0x70, out); fputc(0, out); fputc(0, out);
    fwrite("\x21\xff\x0bNETSCAPE2.0\x03\x01\x00\x00\x00", 1, 19, out);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_soltera_pomaquy_gifcam_Giffle_AddFrame(JNIEnv *env, jobject self, jintArray frame) {
    int n = width * height;
    if (!out || (*env)->GetArrayLength(env, frame) < n) return -1;
    (*env)->GetIntArrayRegion(env, frame, 0, n, (jint *) pixels);
    int count = quantise(n), bits = 1;
    while ((1 << bits) < count) bits++;
    fwrite("\x21\xf9\x04\x04", 1, 4, out);
    put16(delay);
    fputc(0, out); fputc(0, out);
    fputc(0x2c, out);
    put16(0); put16(0); put16(width); put16(height);
    fputc(0x80 | (bits - 1), out);
    for (int i = 0; i < (1 << bits); i++) fwrite(i < count ? palette[i] : (unsigned char *) "\0\0\0", 1, 3, out);
    lzw(bits < 2 ? 2 : bits, n);
    return 0;
}
