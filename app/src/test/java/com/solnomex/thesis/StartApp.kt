package com.solnomex.thesis

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start: launches the app as the manifest declares it, lets its first screen
 * settle, and saves what it shows to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            // Let the store's first refresh come back from the network.
            repeat(40) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
            // This runs after 40 rounds of 100 ms, about 4 s; a slower first refresh is captured
            // half-loaded.
            val view = activity.window.decorView
            // NATIVE graphics mode is what makes draw() put real pixels into the bitmap.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // target/ must already exist, because outputStream does not create directories.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved the first screen to target/screen.png")
        }
    }
}
