/*
 * Keeps the wallet's string values in an EncryptedSharedPreferences file whose key comes from the
 * Android Keystore through MasterKey. init must run before any get, put or remove, since those go
 * through store, which fails otherwise. init opens the file once under a lock and publishes it
 * through the volatile prefs field. If opening fails, the file and its keyset are cleared and the
 * store reopened empty, so earlier wallet data is lost.
 */
package com.solnomex.thesis.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Encrypted key-value store (Android Keystore-backed) for the wallet data. */
object SecureStore {
    private const val FILE = "com.solnomex.thesis.wallet"
    private const val KEYSET = "__androidx_security_crypto_encrypted_prefs_key_keyset__"
    private const val TAG = "SecureStore"

    /**
     * Null until init succeeds; volatile so the unlocked check in init and reads in store see an
     * instance another thread published.
     */
    @Volatile private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs != null) return
        synchronized(this) {
            if (prefs != null) return
            val app = context.applicationContext
            prefs = try {
                open(app)
            } catch (e: Exception) {
                // The store can't be opened: wipe it and its keyset, then start fresh.
                Log.w(TAG, "Encrypted store unreadable, recreating it", e)
                app.deleteSharedPreferences(FILE)
                // commit rather than apply makes the keyset clear finish before the second open.
                // That open is not caught, so a repeated failure propagates and prefs stays null.
                app.getSharedPreferences(KEYSET, Context.MODE_PRIVATE).edit().clear().commit()
                open(app)
            }
        }
    }

    /**
     * Key names use deterministic SIV encryption so the same name always finds its entry; values
     * use GCM.
     */
    private fun open(app: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            app,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private fun store(): SharedPreferences =
        prefs ?: error("SecureStore.init(context) must run before any wallet access")

    fun putString(key: String, value: String) {
        // apply writes to disk in the background; getString sees the new value at once.
        store().edit().putString(key, value).apply()
    }

    fun getString(key: String): String? = store().getString(key, null)

    fun remove(key: String) {
        store().edit().remove(key).apply()
    }
}
