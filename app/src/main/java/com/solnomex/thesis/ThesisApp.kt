package com.solnomex.thesis

import android.app.Application
import com.solnomex.thesis.core.Bip39
import com.solnomex.thesis.core.SecureStore

open class ThesisApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialise singletons that need the Application context.
        SecureStore.init(this)
        // Must run before any mnemonic is generated or checked, since Bip39 reads an empty list
        // until loaded.
        Bip39.init(this)
    }
}
