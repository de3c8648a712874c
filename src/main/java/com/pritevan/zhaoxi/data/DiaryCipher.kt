package com.pritevan.zhaoxi.data

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Diary bodies travel as AES-GCM: a 12-byte nonce, then the ciphertext with its tag. The backend holds the same key. */
object DiaryCipher {
    private val key = SecretKeySpec("zhaoxi-diary-key".toByteArray(), "AES")

    fun encrypt(plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(plain)
    }
}
