/*
 * Creates a random verifier and derives its SHA-256 challenge, both as unpadded URL-safe Base64
 * text.
 */
package com.sysano.loader.data.auth

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

internal object Pkce {
  private val random = SecureRandom()

  fun verifier(): String {
    // 32 random bytes encode to 43 Base64 characters once padding is dropped.
    val bytes = ByteArray(32)
    random.nextBytes(bytes)
    return bytes.base64Url()
  }

  fun challenge(verifier: String): String {
    // The hash covers the verifier's UTF-8 bytes, so the challenge matches only that exact string.
    val digest = MessageDigest.getInstance("SHA-256").digest(verifier.encodeToByteArray())
    return digest.base64Url()
  }

  internal fun ByteArray.base64Url(): String {
    return Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
  }
}
