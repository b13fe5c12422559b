/*
 * Checks the speech settings and the speech client against the speech stub, with no UI. One test
 * sends the same key pair first with a wrong secret, then with the right one, and reads the
 * results through mutable states. The other test sends silent audio and expects the service error
 * instead of text.
 */
package com.garvibex.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import com.garvibex.app.journal.BaiduAsr
import com.garvibex.stubs.SpeechStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JournalVoiceTest {
    /**
     * Starts the stub and calls BaiduAsr.forgetToken before every test.
     */
    @Before fun speechService() {
        SpeechStub.start()
        BaiduAsr.forgetToken()
    }

    @Test
    fun speechKeysAreCheckedBeforeTheyAreSaved() = runBlocking {
        val runtime = AppRuntime(RuntimeEnvironment.getApplication())
        val api = mutableStateOf(SpeechStub.API_KEY)
        val secret = mutableStateOf("wrong")
        val checking = mutableStateOf(true)
        val message = mutableStateOf("")
        val dialog = mutableStateOf(true)
        val failure = mutableStateOf("")

        // With the wrong secret the failure text carries the service's message, the dialog stays
        // open and no keys are stored.
        checkBaiduAsrCredentials(runtime, api, secret, checking, message, dialog, failure)
        assertEquals("Key 不对：Client authentication failed", failure.value)
        assertTrue(dialog.value)
        assertNull(runtime.baiduAsrKeys()) // 没有自己的 Key 就没有凭据，灵感球不去识别

        // The same call with the right secret closes the dialog, clears the checking flag, shows
        // the confirmation and stores the pair.
        secret.value = SpeechStub.SECRET_KEY
        checkBaiduAsrCredentials(runtime, api, secret, checking, message, dialog, failure)
        assertEquals(false, checking.value)
        assertEquals(false, dialog.value)
        assertEquals("百度语音已配置，长按灵感球可以直接说话", message.value)
        assertEquals(SpeechStub.API_KEY to SpeechStub.SECRET_KEY, runtime.baiduAsrKeys())
    }

    @Test
    fun silenceGetsTheServiceErrorNotText() = runBlocking {
        // 16,000 zero bytes are sent as the audio.
        val reply = BaiduAsr.recognize(ByteArray(16_000), SpeechStub.API_KEY, SpeechStub.SECRET_KEY)
        assertNull(reply.text)
        assertEquals("speech quality error.（3301）", reply.error)
    }
}
