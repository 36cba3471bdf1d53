/*
 * Native library "filetools": FileUtils.bspatch(old, new, patch) applies a BSDIFF40 patch.
 * The old file is read whole before the new one is written, so old and new may be one path.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* BSDIFF40 stores signed 64-bit numbers little endian, sign in the top bit of the last byte. */
static long long offtin(const unsigned char *buf) {
    long long y = buf[7] & 0x7F;
    for (int i = 6; i >= 0; i--) y = y * 256 + buf[i];
    return (buf[7] & 0x80) ? -y : y;
}

/* Opens a bzip2 stream at offset of the patch file. */
static BZFILE *open_block(const char *path, long offset, FILE **f) {
    int err;
    *f = fopen(path, "rb");
    if (*f == NULL || fseek(*f, offset, SEEK_SET) != 0) return NULL;
    return BZ2_bzReadOpen(&err, *f, 0, 0, NULL, 0);
}

static int read_block(BZFILE *bz, unsigned char *buf, long long len) {
    int err;
    return len == 0 || (BZ2_bzRead(&err, bz, buf, (int) len) == len && (err == BZ_OK || err == BZ_STREAM_END));
}

static unsigned char *read_file(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    unsigned char *buf = NULL;
    if (f == NULL) return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
            && (buf = malloc(*size + 1)) != NULL && fread(buf, 1, *size, f) != (size_t) *size) {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    return buf;
}

static int bspatch(const char *old_path, const char *new_path, const char *patch_path) {
    unsigned char header[32], num[8];
    long old_size;
    FILE *pf, *cf = NULL, *df = NULL, *ef = NULL;
    BZFILE *cbz = NULL, *dbz = NULL, *ebz = NULL;
    unsigned char *old = NULL, *new = NULL;
    int ok = 0, err;

    pf = fopen(patch_path, "rb");
    if (pf == NULL) return 0;
    size_t got = fread(header, 1, 32, pf);
    fclose(pf);
    if (got != 32 || memcmp(header, "BSDIFF40", 8) != 0) return 0;
    long long ctrl_len = offtin(header + 8), diff_len = offtin(header + 16), new_size = offtin(header + 24);
    if (ctrl_len < 0 || diff_len < 0 || new_size < 0) return 0;

    old = read_file(old_path, &old_size);
    new = malloc(new_size + 1);
    cbz = open_block(patch_path, 32, &cf);
    dbz = open_block(patch_path, 32 + ctrl_len, &df);
    ebz = open_block(patch_path, 32 + ctrl_len + diff_len, &ef);
    if (old == NULL || new == NULL || cbz == NULL || dbz == NULL || ebz == NULL) goto done;

    long long old_pos = 0, new_pos = 0;
    while (new_pos < new_size) {
        long long ctrl[3];
        for (int i = 0; i < 3; i++) {
            if (!read_block(cbz, num, 8)) goto done;
            ctrl[i] = offtin(num);
        }
        if (ctrl[0] < 0 || ctrl[1] < 0 || new_pos + ctrl[0] + ctrl[1] > new_size) goto done;
        /* the diff block is added to the old bytes that lie inside the old file */
        if (!read_block(dbz, new + new_pos, ctrl[0])) goto done;
        for (long long i = 0; i < ctrl[0]; i++)
            if (old_pos + i >= 0 && old_pos + i < old_size) new[new_pos + i] += old[old_pos + i];
        new_pos += ctrl[0];
        old_pos += ctrl[0];
        /* the extra block is copied as it is */
        if (!read_block(ebz, new + new_pos, ctrl[1])) goto done;
        new_pos += ctrl[1];
        old_pos += ctrl[2];
    }

    FILE *out = fopen(new_path, "wb");
    if (out != NULL) {
        ok = fwrite(new, 1, new_size, out) == (size_t) new_size;
        ok = (fclose(out) == 0) && ok;
    }

done:
    if (cbz) BZ2_bzReadClose(&err, cbz);
    if (dbz) BZ2_bzReadClose(&err, dbz);
    if (ebz) BZ2_bzReadClose(&err, ebz);
    if (cf) fclose(cf);
    if (df) fclose(df);
    if (ef) fclose(ef);
    free(old);
    free(new);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_galrator_utils_FileUtils_bspatch(JNIEnv *env, jclass cls,
        jstring old_path, jstring new_path, jstring patch_path) {
    const char *o = (*env)->GetStringUTFChars(env, old_path, NULL);
    const char *n = (*env)->GetStringUTFChars(env, new_path, NULL);
    const char *p = (*env)->GetStringUTFChars(env, patch_path, NULL);
    jboolean ok = bspatch(o, n, p) ? JNI_TRUE : JNI_FALSE;
    (*env)->ReleaseStringUTFChars(env, old_path, o);
    (*env)->ReleaseStringUTFChars(env, new_path, n);
    (*env)->ReleaseStringUTFChars(env, patch_path, p);
    return ok;
}
