/* The signing library behind StormApiBase.calculateHash and calculateHmac (OpenSSL's libcrypto). */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

static jstring hex(JNIEnv *env, const unsigned char *digest, unsigned int length) {
    char text[2 * EVP_MAX_MD_SIZE + 1];
    for (unsigned int i = 0; i < length; i++) {
        sprintf(text + 2 * i, "%02x", digest[i]);
    }
    text[2 * length] = 0;
    return (*env)->NewStringUTF(env, text);
}

/* SHA-1 of the four strings joined in order, in lowercase hex. */
JNIEXPORT jstring JNICALL Java_com_belratix_base_StormApiBase_calculateHash(JNIEnv *env, jclass cls,
        jstring sessionToken, jstring methodName, jstring parametersString, jstring context) {
    jstring parts[4] = {sessionToken, methodName, parametersString, context};
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int length = 0;
    EVP_MD_CTX *sha = EVP_MD_CTX_new();
    EVP_DigestInit_ex(sha, EVP_sha1(), NULL);
    for (int i = 0; i < 4; i++) {
        const char *part = (*env)->GetStringUTFChars(env, parts[i], NULL);
        EVP_DigestUpdate(sha, part, strlen(part));
        (*env)->ReleaseStringUTFChars(env, parts[i], part);
    }
    EVP_DigestFinal_ex(sha, digest, &length);
    EVP_MD_CTX_free(sha);
    return hex(env, digest, length);
}

/* HMAC-SHA1 of contents under key, in lowercase hex. */
JNIEXPORT jstring JNICALL Java_com_belratix_base_StormApiBase_calculateHmac(JNIEnv *env, jclass cls,
        jstring contents, jstring key) {
    const char *text = (*env)->GetStringUTFChars(env, contents, NULL);
    const char *secret = (*env)->GetStringUTFChars(env, key, NULL);
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int length = 0;
    HMAC(EVP_sha1(), secret, (int) strlen(secret), (const unsigned char *) text, strlen(text), digest, &length);
    (*env)->ReleaseStringUTFChars(env, contents, text);
    (*env)->ReleaseStringUTFChars(env, key, secret);
    return hex(env, digest, length);
}
