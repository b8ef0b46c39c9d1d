/*
 * Encrypts named strings with an AES-256-GCM key held in the Android Keystore and keeps only the
 * ciphertext in a private SharedPreferences file. save encrypts and writes Base64 "iv:ciphertext".
 * load splits that value and decrypts it with the stored IV, returning null for a missing,
 * malformed or failing entry. delete just removes the entry. Every call fetches the master key and
 * creates it on first use, so no call order is required.
 */
package com.ralreza.app.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 用 Android Keystore 中的 AES-GCM 密钥加密敏感串。
 * 密文以 base64(iv):base64(ct+tag) 存普通 SharedPreferences（只有密文落盘，钥匙不出 Keystore）。
 */
object TokenStore {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val MASTER_ALIAS = "ralreza_master"
    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128
    private const val PREFS = "ralreza_secure"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Looks up the alias on every call and generates a key only when none exists, so the first
     * save creates it; load(null) must run before the Keystore can be queried.
     */
    private fun masterKey(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(MASTER_ALIAS, null) as? SecretKey)?.let { return it }
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        kg.init(
            KeyGenParameterSpec.Builder(
                MASTER_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return kg.generateKey()
    }

    fun save(ctx: Context, name: String, plain: String) {
        // No IV is supplied, so the Keystore cipher picks a fresh random IV for each encryption,
        // which is why it must be stored alongside the ciphertext.
        val cipher = Cipher.getInstance(TRANSFORM).apply { init(Cipher.ENCRYPT_MODE, masterKey()) }
        // doFinal returns the ciphertext with the 128-bit GCM tag appended; Base64 output never
        // contains ':', so the colon cleanly separates the two halves.
        val blob = cipher.iv.b64() + ":" + cipher.doFinal(plain.toByteArray()).b64()
        prefs(ctx).edit().putString(name, blob).apply()
    }

    fun load(ctx: Context, name: String): String? {
        val blob = prefs(ctx).getString(name, null) ?: return null
        // Splits at the first colon only; a blob with no colon yields one part and returns null.
        val parts = blob.split(":", limit = 2)
        if (parts.size != 2) return null
        // A missing key, altered bytes, bad Base64 or a tag mismatch all throw and come back as
        // null, just like an absent entry.
        return try {
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(
                Cipher.DECRYPT_MODE, masterKey(),
                GCMParameterSpec(GCM_TAG_BITS, parts[0].unb64())
            )
            String(cipher.doFinal(parts[1].unb64()))
        } catch (e: Exception) {
            null
        }
    }

    fun delete(ctx: Context, name: String) {
        prefs(ctx).edit().remove(name).apply()
    }

    /**
     * NO_WRAP keeps the encoding on one line, so the stored blob contains no line breaks.
     */
    private fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)
    private fun String.unb64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
}
