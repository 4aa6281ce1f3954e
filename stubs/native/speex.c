/*
 * Stand-in for the product's native library libspeex.so (JNI of com.velrodex.im.record.HcSpeex),
 * which is not available. It is NOT the product's code: it is JNI glue that hands the work to
 * Debian's Speex codec library (libspeex1, built against libspeex-dev, linked with -lspeex).
 * One narrowband encoder and one decoder, shared by all HcSpeex objects (open makes both,
 * close frees both). Only the native methods the callers use (VoiceEncoder, VoiceTrackPlayer).
 */
#include <jni.h>
#include <speex/speex.h>

#define JNIFN(name) Java_com_velrodex_im_record_HcSpeex_##name

static void *enc_state;
static void *dec_state;
static SpeexBits ebits;
static SpeexBits dbits;
static int enc_frame_size;
static int dec_frame_size;

JNIEXPORT jint JNICALL JNIFN(open)(JNIEnv *env, jobject obj, jint compression)
{
    int quality = compression;
    if (enc_state != NULL)
        return 0;
    speex_bits_init(&ebits);
    speex_bits_init(&dbits);
    enc_state = speex_encoder_init(&speex_nb_mode);
    dec_state = speex_decoder_init(&speex_nb_mode);
    speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
    speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &enc_frame_size);
    speex_decoder_ctl(dec_state, SPEEX_GET_FRAME_SIZE, &dec_frame_size);
    return 0;
}

JNIEXPORT jint JNICALL JNIFN(getFrameSize)(JNIEnv *env, jobject obj)
{
    return enc_frame_size;
}

JNIEXPORT jint JNICALL JNIFN(getDecFrameSize)(JNIEnv *env, jobject obj)
{
    return dec_frame_size;
}

/* Encodes size samples of lin from offset (whole frames) into encoded; returns the byte count. */
JNIEXPORT jint JNICALL JNIFN(encode)(JNIEnv *env, jobject obj, jshortArray lin, jint offset,
                                      jbyteArray encoded, jint size)
{
    jshort buffer[enc_frame_size > 0 ? enc_frame_size : 1];
    jbyte output[1024];
    int i, nsamples = (size / enc_frame_size) * enc_frame_size;
    int nbytes;
    if (enc_state == NULL)
        return 0;
    speex_bits_reset(&ebits);
    for (i = 0; i < nsamples; i += enc_frame_size) {
        (*env)->GetShortArrayRegion(env, lin, offset + i, enc_frame_size, buffer);
        speex_encode_int(enc_state, buffer, &ebits);
    }
    nbytes = speex_bits_write(&ebits, (char *) output, sizeof(output));
    if (nbytes > (*env)->GetArrayLength(env, encoded))
        nbytes = (*env)->GetArrayLength(env, encoded);
    (*env)->SetByteArrayRegion(env, encoded, 0, nbytes, output);
    return nbytes;
}

/* Decodes size bytes of encoded (one frame) into lin; returns the sample count. */
JNIEXPORT jint JNICALL JNIFN(decode)(JNIEnv *env, jobject obj, jbyteArray encoded, jshortArray lin,
                                      jint size)
{
    jbyte buffer[1024];
    jshort output[dec_frame_size > 0 ? dec_frame_size : 1];
    if (dec_state == NULL || size > (jint) sizeof(buffer))
        return 0;
    (*env)->GetByteArrayRegion(env, encoded, 0, size, buffer);
    speex_bits_read_from(&dbits, (char *) buffer, size);
    speex_decode_int(dec_state, &dbits, output);
    (*env)->SetShortArrayRegion(env, lin, 0, dec_frame_size, output);
    return dec_frame_size;
}

JNIEXPORT void JNICALL JNIFN(close)(JNIEnv *env, jobject obj)
{
    if (enc_state == NULL)
        return;
    speex_bits_destroy(&ebits);
    speex_bits_destroy(&dbits);
    speex_encoder_destroy(enc_state);
    speex_decoder_destroy(dec_state);
    enc_state = NULL;
    dec_state = NULL;
}
