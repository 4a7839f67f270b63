package com.prideno.tunnel

import android.graphics.Bitmap
import android.graphics.Canvas
import com.prideno.tunnel.stubs.StandInServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: Robolectric plays the phone (a few launcher apps installed, the stand-in
 * servers up), the launcher opens MainActivity, and its screen is printed and saved as a PNG.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StandInServers.start()
        Phone.installApp("org.telegram.messenger", "Telegram")
        Phone.installApp("com.google.android.youtube", "YouTube")
        Phone.installApp("org.mozilla.firefox", "Firefox")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.idle()
        val screen = activity.window.decorView
        println("ElyTunnel screen:\n  " + Phone.texts(screen).filter { it.isNotBlank() }.joinToString("\n  "))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/start-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}
