/*
 * Stand-in for the product's native library libmms2gif.so (JNI of
 * com.velrodex.nextsms.views.GIFNDKLib), which is not available. It is NOT the product's code.
 * No class in the app calls GIFNDKLib (GifDecoder decodes GIFs in Java), so no native method of it
 * is used: this library only lets GIFNDKLib.getInstance() load. A call to one of its native
 * methods fails with UnsatisfiedLinkError, as nothing defines them.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
