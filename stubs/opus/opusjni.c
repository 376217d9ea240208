/*
 * Stand-in for the vendor's native Opus library (opx64/opx32): the JNI natives that
 * org.jitsi.impl.neomedia.codec.audio.opus.Opus calls, over Debian's libopus.
 * Built by the Maven build with gcc into target/native/libopx64.so.
 */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

#define FN(name) Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name

JNIEXPORT jlong JNICALL FN(encoder_1create)(JNIEnv *env, jclass c, jint fs, jint channels) {
    int err = 0;
    OpusEncoder *e = opus_encoder_create(fs, channels, OPUS_APPLICATION_VOIP, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) e : 0;
}

JNIEXPORT void JNICALL FN(encoder_1destroy)(JNIEnv *env, jclass c, jlong h) {
    opus_encoder_destroy((OpusEncoder *) (intptr_t) h);
}

#define SETTER(name, ctl) \
    JNIEXPORT jint JNICALL FN(name)(JNIEnv *env, jclass c, jlong h, jint v) { \
        return opus_encoder_ctl((OpusEncoder *) (intptr_t) h, ctl(v)); \
    }

SETTER(encoder_1set_1bitrate, OPUS_SET_BITRATE)
SETTER(encoder_1set_1bandwidth, OPUS_SET_BANDWIDTH)
SETTER(encoder_1set_1vbr, OPUS_SET_VBR)
SETTER(encoder_1set_1complexity, OPUS_SET_COMPLEXITY)
SETTER(encoder_1set_1inband_1fec, OPUS_SET_INBAND_FEC)
SETTER(encoder_1set_1dtx, OPUS_SET_DTX)
SETTER(encoder_1set_1packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)

JNIEXPORT jint JNICALL FN(encoder_1get_1bandwidth)(JNIEnv *env, jclass c, jlong h) {
    opus_int32 bw = 0;
    opus_encoder_ctl((OpusEncoder *) (intptr_t) h, OPUS_GET_BANDWIDTH(&bw));
    return bw;
}

/* pcm: 16-bit little-endian samples from offset; frameSize samples per channel */
JNIEXPORT jint JNICALL FN(encode)(JNIEnv *env, jclass c, jlong h, jbyteArray pcm, jint offset, jint frameSize,
                                  jbyteArray data, jint maxBytes) {
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, data, NULL);
    int n = opus_encode((OpusEncoder *) (intptr_t) h, (const opus_int16 *) (in + offset), frameSize,
                        (unsigned char *) out, maxBytes);
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, out, 0);
    return n;
}

JNIEXPORT jlong JNICALL FN(decoder_1create)(JNIEnv *env, jclass c, jint fs, jint channels) {
    int err = 0;
    OpusDecoder *d = opus_decoder_create(fs, channels, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) d : 0;
}

JNIEXPORT void JNICALL FN(decoder_1destroy)(JNIEnv *env, jclass c, jlong h) {
    opus_decoder_destroy((OpusDecoder *) (intptr_t) h);
}

/* returns the decoded samples per channel; pcm gets 16-bit little-endian samples */
JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint offset, jint len,
                                  jbyteArray pcm, jint frameSize, jint fec) {
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, pcm, NULL);
    int max = (*env)->GetArrayLength(env, pcm) / 2;
    if (frameSize > max) frameSize = max;
    int n = opus_decode((OpusDecoder *) (intptr_t) h, (const unsigned char *) (in + offset), len,
                        (opus_int16 *) out, frameSize, fec);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, pcm, out, 0);
    return n;
}

JNIEXPORT jint JNICALL FN(decoder_1get_1nb_1samples)(JNIEnv *env, jclass c, jlong h, jbyteArray packet, jint offset, jint len) {
    jbyte *in = (*env)->GetByteArrayElements(env, packet, NULL);
    int n = opus_decoder_get_nb_samples((OpusDecoder *) (intptr_t) h, (const unsigned char *) (in + offset), len);
    (*env)->ReleaseByteArrayElements(env, packet, in, JNI_ABORT);
    return n;
}
