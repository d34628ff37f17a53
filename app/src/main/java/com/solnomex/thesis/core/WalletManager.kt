package com.solnomex.thesis.core

/**
 * The wallet: one mnemonic per device, persisted in [SecureStore], from which the [EvmAccount] is
 * always re-derived rather than stored.
 */
object WalletManager {

    /**
     * Changing this key orphans every stored phrase, making existing wallets look absent.
     */
    private const val KEY_MNEMONIC = "mnemonic"

    /** The local @handle, set during onboarding. Purely cosmetic, never part of key material. */
    private const val KEY_HANDLE = "handle"

    /** Derivation is not free, so the account is cached for the lifetime of the singleton. */
    @Volatile
    private var cached: EvmAccount? = null

    /** Null before onboarding. */
    val account: EvmAccount?
        get() {
            // Reading the volatile once into a local avoids seeing it cleared by forget between the
            // check and the return.
            var account = cached
            if (account == null) {
                val phrase = mnemonic ?: return null
                account = EvmAccount.fromMnemonic(phrase)
                cached = account
            }
            return account
        }

    /** The wallet's recovery phrase. Treat the return value like a secret. */
    val mnemonic: String? get() = SecureStore.getString(KEY_MNEMONIC)

    /**
     * Reads the store each time rather than the cache, so it reflects forget and adopt
     * immediately.
     */
    val exists: Boolean
        get() = mnemonic != null

    /**
     * The local @handle, or null if onboarding hasn't set one. Setting stores it (or clears it, for
     * a blank value).
     */
    var handle: String?
        get() = SecureStore.getString(KEY_HANDLE)
        set(handle) {
            // Handles are stored lowercased, so lookups and display see one canonical form.
            if (handle.isNullOrBlank()) SecureStore.remove(KEY_HANDLE)
            else SecureStore.putString(KEY_HANDLE, handle.lowercase())
        }

    /** Generate a fresh wallet, persist its phrase, and return the account. */
    fun create(): EvmAccount = adopt(Bip39.generate())

    /**
     * Restore a wallet from a recovery [phrase]. Returns the account on success, or null if the
     * phrase is not a valid BIP-39 mnemonic (the wallet is left untouched).
     */
    fun import(phrase: String): EvmAccount? {
        // The normalised form is what gets stored, so later re-derivation uses exactly the
        // validated phrase.
        val normalised = Bip39.normalise(phrase)
        if (!Bip39.isValid(normalised)) return null
        return adopt(normalised)
    }

    private fun adopt(phrase: String): EvmAccount {
        // The phrase is persisted before the cache is set, so a cached account always has its
        // phrase stored.
        SecureStore.putString(KEY_MNEMONIC, phrase)
        val account = EvmAccount.fromMnemonic(phrase)
        cached = account
        return account
    }

    /** Forget the wallet on this device. Irreversible without the recovery phrase. */
    fun forget() {
        // Clearing the store first means a concurrent read of account that misses the cache finds
        // no phrase to re-derive from.
        SecureStore.remove(KEY_MNEMONIC)
        cached = null
    }
}
