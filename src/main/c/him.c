/* Native library "him": the reversible byte transform behind com.garvodor.tools.NativeHelperHim. */
#include <jni.h>
#include <stdlib.h>

/*
 * Transforms len bytes of data. Each byte is mixed with a key byte drawn from filler (the key), rnd
 * (the per-value random prefix) and its position, then chained to the previous transformed byte.
 * dec=true undoes dec=false for the same rnd and filler.
 */
JNIEXPORT jbyteArray JNICALL Java_com_garvodor_tools_NativeHelperHim_NativeA(JNIEnv *env, jclass cls,
        jbyteArray data, jbyteArray rnd, jint len, jbyteArray filler, jboolean dec)
{
    jsize rl = (*env)->GetArrayLength(env, rnd);
    jsize fl = (*env)->GetArrayLength(env, filler);
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *r = (*env)->GetByteArrayElements(env, rnd, NULL);
    jbyte *f = (*env)->GetByteArrayElements(env, filler, NULL);
    unsigned char *o = malloc(len > 0 ? len : 1);
    unsigned char prev = 0x5a;
    jint i;

    for (i = 0; i < len; i++) {
        unsigned char k = (unsigned char) (i * 29 + 7);
        unsigned char in = (unsigned char) d[i];
        if (rl > 0)
            k ^= (unsigned char) r[i % rl];
        if (fl > 0)
            k += (unsigned char) f[i % fl];
        if (dec) {
            o[i] = (unsigned char) (in - prev) ^ k;
            prev = in;
        } else {
            o[i] = (unsigned char) ((in ^ k) + prev);
            prev = o[i];
        }
    }

    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, rnd, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, filler, f, JNI_ABORT);
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) o);
    free(o);
    return out;
}
