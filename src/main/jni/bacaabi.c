/* Native part of com.prirovio.serverweb.utils.Abi: tells the processor family it was built for. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_prirovio_serverweb_utils_Abi_isARM(JNIEnv *env, jobject abi)
{
#if defined(__arm__) || defined(__aarch64__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL Java_com_prirovio_serverweb_utils_Abi_isARMOrIntel(JNIEnv *env, jobject abi)
{
#if defined(__arm__) || defined(__aarch64__) || defined(__i386__) || defined(__x86_64__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}
