/*
 * Starts the cloud, speech, map and update services, installs the keystore handling and a dashcam
 * device, then builds MainActivity under Robolectric and prints every text the Compose shell
 * reports. The services are started before the activity is built, so its setup already sees them.
 * The run ends by writing a PNG screenshot of the activity.
 */
package com.garvibex.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.garvibex.stubs.AmapStub
import com.garvibex.stubs.CloudStub
import com.garvibex.stubs.DashcamDevice
import com.garvibex.stubs.KeystoreStandIn
import com.garvibex.stubs.SpeechStub
import com.garvibex.stubs.UpdateStub
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn -B -ntp test -Dtest=StartApp`): the stand-ins of stubs/ on loopback, `garvibex.host` at them,
 * MainActivity launched through Robolectric; prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        CloudStub.start()
        SpeechStub.start()
        AmapStub.start()
        KeystoreStandIn.install()
        // UpdateStub.start() returns the value printed as the host; no other start call's result
        // is used.
        println("garvibex.host = " + UpdateStub.start())
        // The dashcam gets a fresh temporary directory on each run, so no earlier run's files
        // carry over.
        DashcamDevice(Files.createTempDirectory("dashcam-sd").toFile()).install()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        // The screen texts come back as one string; splitting on " | " prints each on its own
        // line.
        Shell.texts(compose).split(" | ").forEach { println(it) }

        val shot = Shell.shot(activity)
        // PNG is lossless, so the quality of 100 has no effect; the path is relative to the
        // working directory, and use closes the stream.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/start.png")
    }
}
