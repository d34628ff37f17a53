package com.solnomex.thesis

/** The app as Robolectric starts it: the Keystore stand-in first, then ThesisApp itself. */
class TestThesisApp : ThesisApp() {
    override fun onCreate() {
        // Must run before super.onCreate(), so ThesisApp starts with it in place.
        FakeAndroidKeyStore.install()
        super.onCreate()
    }
}
