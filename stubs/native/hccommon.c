/*
 * Stand-in for the product's native library libhccommon.so (JNI of
 * com.velrodex.nextsms.views.hcautz), which is not available. It is NOT the product's code:
 *  - the licence checks (efghijk, defghij, klmnopq) always refuse;
 *  - Hcsc succeeds;
 *  - the other functions compute their result from their input (no fixed answers).
 * Account data: abcdefg (getUserLoginInfo) keeps lower(user) and the account key
 * F(lower(user), lower(password)) in <data>/hc_ua; cdefghi (account name) and binxingjg (XMPP password)
 * read the key from there, and lpsr0 (password sent when registering) computes the same
 * F(lower(user), lower(password)), so a server can check logins against what registration stored
 * (registration lower-cases the password it gives; a log-in gives it as typed).
 * F is a 128-bit FNV-1a style mix printed as 32 hex digits.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <unistd.h>

#define JNIFN(name) Java_com_velrodex_nextsms_views_hcautz_##name

/* Copies len bytes of a Java byte[] (clamped to its length) into a NUL-terminated buffer. */
static char *copy_bytes(JNIEnv *env, jbyteArray arr, jint len, jint *outlen)
{
    jint n = 0;
    char *buf;
    if (arr != NULL) {
        n = (*env)->GetArrayLength(env, arr);
        if (len >= 0 && len < n)
            n = len;
    }
    buf = malloc((size_t) n + 1);
    if (n > 0)
        (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) buf);
    buf[n] = 0;
    if (outlen != NULL)
        *outlen = n;
    return buf;
}

static jbyteArray new_bytes(JNIEnv *env, const char *data, jint len)
{
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (len > 0)
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
    return arr;
}

static unsigned long long fnv(unsigned long long h, const char *s, size_t n)
{
    size_t i;
    for (i = 0; i < n; i++) {
        h ^= (unsigned char) s[i];
        h *= 1099511628211ULL;
    }
    return h;
}

/* 32 hex digits mixed from the parts a and b (out must hold 33 bytes). */
static void mix_hex(const char *a, const char *b, char *out)
{
    unsigned long long h1 = fnv(14695981039346656037ULL, a, strlen(a));
    unsigned long long h2;
    h1 = fnv(h1, "\x1f", 1);
    h1 = fnv(h1, b, strlen(b));
    h2 = fnv(h1 ^ 0x5bd1e995ULL, b, strlen(b));
    h2 = fnv(h2, a, strlen(a));
    snprintf(out, 33, "%016llx%016llx", h1, h2);
}

/* F(lower(user), lower(password)): the account key. */
static void account_key(const char *user, const char *pass, char *out)
{
    char *lower = strdup(user);
    char *lowerPass = strdup(pass);
    char *p;
    for (p = lower; *p; p++)
        *p = (char) tolower((unsigned char) *p);
    for (p = lowerPass; *p; p++)
        *p = (char) tolower((unsigned char) *p);
    mix_hex(lower, lowerPass, out);
    free(lower);
    free(lowerPass);
}

static void ua_path(const char *dir, char *out, size_t size)
{
    snprintf(out, size, "%s/hc_ua", dir);
}

/* Reads the account key kept in <dir>/hc_ua; returns 0 when there is none. */
static int read_key(const char *dir, char *key)
{
    char path[4096];
    char line[256];
    FILE *f;
    int ok = 0;
    ua_path(dir, path, sizeof(path));
    f = fopen(path, "r");
    if (f == NULL)
        return 0;
    /* line 1: user, line 2: key */
    if (fgets(line, sizeof(line), f) != NULL && fgets(line, sizeof(line), f) != NULL) {
        line[strcspn(line, "\r\n")] = 0;
        if (strlen(line) == 32) {
            strcpy(key, line);
            ok = 1;
        }
    }
    fclose(f);
    return ok;
}

JNIEXPORT jint JNICALL JNIFN(Hcsc)(JNIEnv *env, jobject thiz, jobject context)
{
    return 0;
}

/* getUserLoginInfo(mod = user, ver = password, imei, imsi): keeps the account key. */
JNIEXPORT jbyteArray JNICALL JNIFN(abcdefg)(JNIEnv *env, jobject thiz,
        jbyteArray path, jint lpath, jbyteArray imei, jint limei, jbyteArray imsi, jint limsi,
        jbyteArray mod, jint lmod, jbyteArray ver, jint lver)
{
    char *dir = copy_bytes(env, path, lpath, NULL);
    char *user = copy_bytes(env, mod, lmod, NULL);
    char *pass = copy_bytes(env, ver, lver, NULL);
    char key[33];
    char file[4096];
    FILE *f;
    jbyteArray ret = NULL;
    account_key(user, pass, key);
    ua_path(dir, file, sizeof(file));
    f = fopen(file, "w");
    if (f != NULL) {
        char *p;
        for (p = user; *p; p++)
            *p = (char) tolower((unsigned char) *p);
        fprintf(f, "%s\n%s\n", user, key);
        fclose(f);
        ret = new_bytes(env, key, 32);
    }
    free(dir);
    free(user);
    free(pass);
    return ret;
}

/* getUserLoginInfo2: the account name = the kept account key. */
JNIEXPORT jbyteArray JNICALL JNIFN(cdefghi)(JNIEnv *env, jobject thiz,
        jbyteArray path, jint lpath, jbyteArray pass, jint lpass, jbyteArray imei, jint limei)
{
    char *dir = copy_bytes(env, path, lpath, NULL);
    char key[33];
    jbyteArray ret = NULL;
    if (read_key(dir, key))
        ret = new_bytes(env, key, 32);
    free(dir);
    return ret;
}

/* getUserSignInfo(user, device id, subscriber id): a mix of its arguments and the account key. */
JNIEXPORT jbyteArray JNICALL JNIFN(bcdefgh)(JNIEnv *env, jobject thiz,
        jbyteArray path, jint lpath, jbyteArray imei, jint limei, jbyteArray imsi, jint limsi,
        jbyteArray mod, jint lmod)
{
    char *dir = copy_bytes(env, path, lpath, NULL);
    char *a = copy_bytes(env, imei, limei, NULL);
    char *b = copy_bytes(env, imsi, limsi, NULL);
    char *c = copy_bytes(env, mod, lmod, NULL);
    char key[33];
    char *first;
    char out[33];
    jbyteArray ret = NULL;
    if (read_key(dir, key)) {
        size_t n = strlen(a) + strlen(b) + strlen(c) + 3;
        first = malloc(n);
        snprintf(first, n, "%s|%s|%s", a, b, c);
        mix_hex(first, key, out);
        ret = new_bytes(env, out, 32);
        free(first);
    }
    free(dir);
    free(a);
    free(b);
    free(c);
    return ret;
}

/* Licence checks: always refused (0 would be success). */
JNIEXPORT jint JNICALL JNIFN(defghij)(JNIEnv *env, jobject thiz,
        jbyteArray path, jint lpath, jbyteArray imei, jint limei, jbyteArray imsi, jint limsi,
        jbyteArray mod, jint lmod, jbyteArray ver, jint lver, jbyteArray user, jint luser,
        jbyteArray smsc, jint lsmsc)
{
    return -1;
}

JNIEXPORT jint JNICALL JNIFN(efghijk)(JNIEnv *env, jobject thiz,
        jbyteArray path, jint lpath, jbyteArray imei, jint limei, jbyteArray imsi, jint limsi,
        jbyteArray module, jint lmodule, jbyteArray data, jint ldata)
{
    return -1;
}

JNIEXPORT jint JNICALL JNIFN(klmnopq)(JNIEnv *env, jobject thiz,
        jbyteArray path, jint lpath, jbyteArray user, jint luser, jbyteArray pass, jint lpass)
{
    return -1;
}

/* getMac: a MAC-formatted value derived from the host name. */
JNIEXPORT jbyteArray JNICALL JNIFN(fghijkl)(JNIEnv *env, jobject thiz)
{
    char host[256];
    char hex[33];
    char mac[18];
    if (gethostname(host, sizeof(host)) != 0)
        strcpy(host, "localhost");
    host[sizeof(host) - 1] = 0;
    mix_hex("mac", host, hex);
    snprintf(mac, sizeof(mac), "%.2s:%.2s:%.2s:%.2s:%.2s:%.2s",
             hex, hex + 2, hex + 4, hex + 6, hex + 8, hex + 10);
    return new_bytes(env, mac, 17);
}

/* File transform of compressFile / deCompressfile: each byte XORed with the key (its own inverse). */
static jint xor_file(JNIEnv *env, jbyteArray pin, jint lin, jbyteArray pout, jint lout,
                     jbyteArray pkey, jint keylen)
{
    char *in = copy_bytes(env, pin, lin, NULL);
    char *outp = copy_bytes(env, pout, lout, NULL);
    jint klen;
    char *key = copy_bytes(env, pkey, keylen, &klen);
    FILE *fi = fopen(in, "rb");
    FILE *fo = NULL;
    jint ret = -1;
    if (fi != NULL)
        fo = fopen(outp, "wb");
    if (fo != NULL) {
        long i = 0;
        int c;
        while ((c = fgetc(fi)) != EOF) {
            if (klen > 0)
                c ^= (unsigned char) key[i % klen];
            fputc(c, fo);
            i++;
        }
        ret = 0;
        fclose(fo);
    }
    if (fi != NULL)
        fclose(fi);
    free(in);
    free(outp);
    free(key);
    return ret;
}

JNIEXPORT jint JNICALL JNIFN(jklmnop)(JNIEnv *env, jobject thiz, jbyteArray pin, jint lin,
        jbyteArray pout, jint lout, jbyteArray pkey, jint keylen, jboolean mode)
{
    return xor_file(env, pin, lin, pout, lout, pkey, keylen);
}

JNIEXPORT jint JNICALL JNIFN(ijklmno)(JNIEnv *env, jobject thiz, jbyteArray pin, jint lin,
        jbyteArray pout, jint lout, jbyteArray pkey, jint keylen, jboolean mode)
{
    return xor_file(env, pin, lin, pout, lout, pkey, keylen);
}

/* convertText: ROT13 of the ASCII letters. */
JNIEXPORT jbyteArray JNICALL JNIFN(qrjhou1)(JNIEnv *env, jobject thiz, jbyteArray pa, jint len)
{
    jint n;
    char *s = copy_bytes(env, pa, len, &n);
    jint i;
    jbyteArray ret;
    for (i = 0; i < n; i++) {
        char c = s[i];
        if (c >= 'a' && c <= 'z')
            s[i] = (char) ('a' + (c - 'a' + 13) % 26);
        else if (c >= 'A' && c <= 'Z')
            s[i] = (char) ('A' + (c - 'A' + 13) % 26);
    }
    ret = new_bytes(env, s, n);
    free(s);
    return ret;
}

/* Password sent when registering: F(datain = lower(user), uin = lower(password)). */
JNIEXPORT jbyteArray JNICALL JNIFN(lpsr0)(JNIEnv *env, jobject thiz,
        jbyteArray datain, jint dlen, jbyteArray uin, jint ulen)
{
    char *user = copy_bytes(env, datain, dlen, NULL);
    char *pass = copy_bytes(env, uin, ulen, NULL);
    char key[33];
    account_key(user, pass, key);
    free(user);
    free(pass);
    return new_bytes(env, key, 32);
}

/* XMPP password: the kept account key, else a mix of the arguments. */
JNIEXPORT jbyteArray JNICALL JNIFN(binxingjg)(JNIEnv *env, jobject thiz,
        jbyteArray path, jint lpath, jbyteArray user, jint luser, jbyteArray pass, jint lpass)
{
    char *dir = copy_bytes(env, path, lpath, NULL);
    char key[33];
    if (!read_key(dir, key)) {
        char *u = copy_bytes(env, user, luser, NULL);
        char *p = copy_bytes(env, pass, lpass, NULL);
        account_key(u, p, key);
        free(u);
        free(p);
    }
    free(dir);
    return new_bytes(env, key, 32);
}

/* encrpyt / encryptByKey: XOR with the key bytes, then upper-case hex. */
JNIEXPORT jbyteArray JNICALL JNIFN(duanwujie0)(JNIEnv *env, jobject thiz,
        jbyteArray datain, jint dlen, jbyteArray sbox, jint slen)
{
    jint n, k;
    char *d = copy_bytes(env, datain, dlen, &n);
    char *key = copy_bytes(env, sbox, slen, &k);
    char *out = malloc((size_t) n * 2 + 1);
    jint i;
    jbyteArray ret;
    for (i = 0; i < n; i++) {
        unsigned char c = (unsigned char) d[i];
        if (k > 0)
            c ^= (unsigned char) key[i % k];
        snprintf(out + 2 * i, 3, "%02X", c);
    }
    ret = new_bytes(env, out, n * 2);
    free(d);
    free(key);
    free(out);
    return ret;
}

static int hexval(char c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    if (c >= 'a' && c <= 'f')
        return c - 'a' + 10;
    if (c >= 'A' && c <= 'F')
        return c - 'A' + 10;
    return 0;
}

/* decrpyt / decrpytByKey: the inverse of duanwujie0. */
JNIEXPORT jbyteArray JNICALL JNIFN(duanwujie1)(JNIEnv *env, jobject thiz,
        jbyteArray datain, jint dlen, jbyteArray sbox, jint slen)
{
    jint n, k;
    char *d = copy_bytes(env, datain, dlen, &n);
    char *key = copy_bytes(env, sbox, slen, &k);
    jint m = n / 2;
    char *out = malloc((size_t) m + 1);
    jint i;
    jbyteArray ret;
    for (i = 0; i < m; i++) {
        unsigned char c = (unsigned char) (hexval(d[2 * i]) * 16 + hexval(d[2 * i + 1]));
        if (k > 0)
            c ^= (unsigned char) key[i % k];
        out[i] = (char) c;
    }
    ret = new_bytes(env, out, m);
    free(d);
    free(key);
    free(out);
    return ret;
}

/* new String(buf, "GBK"), or its first character when first is true. */
static jstring gbk_text(JNIEnv *env, jbyteArray buf, jint lbuf, jboolean first)
{
    jint n;
    char *b = copy_bytes(env, buf, lbuf, &n);
    jbyteArray arr = new_bytes(env, b, n);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring s = (jstring) (*env)->NewObject(env, cls, ctor, arr, (*env)->NewStringUTF(env, "GBK"));
    free(b);
    if (s != NULL && first && (*env)->GetStringLength(env, s) > 1) {
        jmethodID sub = (*env)->GetMethodID(env, cls, "substring", "(II)Ljava/lang/String;");
        s = (jstring) (*env)->CallObjectMethod(env, s, sub, 0, 1);
    }
    return s;
}

JNIEXPORT jstring JNICALL JNIFN(ChitoSimple)(JNIEnv *env, jobject thiz, jbyteArray buf, jint lbuf,
        jboolean simple)
{
    return gbk_text(env, buf, lbuf, simple);
}

JNIEXPORT jstring JNICALL JNIFN(ChitoSimpleIncludeCode)(JNIEnv *env, jobject thiz, jbyteArray buf,
        jint lbuf, jboolean simple)
{
    return gbk_text(env, buf, lbuf, JNI_FALSE);
}
