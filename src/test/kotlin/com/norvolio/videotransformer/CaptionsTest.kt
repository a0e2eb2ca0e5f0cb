/*
 * Tests captions and speechLanguages through AppHost.call, with Robolectric's media extractor,
 * codec and speech recognizer shadows in place of a device. addAudio registers an AAC track and a
 * decoder whose per-buffer callback the test controls. The lambda given to AppHost.call is invoked
 * repeatedly while the call is pending, as the step counter relies on, and it fires recognizer
 * callbacks at chosen points. The tests check segment timing, progress states, the rejections for
 * no audio track, no on-device recognizer and an unavailable language, and the language lists.
 */
package com.norvolio.videotransformer

import android.media.MediaFormat
import android.os.Bundle
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import com.norvolio.clipcore.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import java.util.Locale
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class CaptionsTest {
  /**
   * The track's format and the decoder are registered under the same MIME type, so the extractor's
   * track finds this decoder.
   */
  private val mime = MediaFormat.MIMETYPE_AUDIO_AAC

  // 2.5 s of 16 kHz mono 16-bit audio. The stand-in decoder gets it in buffers of 0.1 s (3200 bytes).
  private fun addAudio(path: String, decoder: ShadowMediaCodec.CodecConfig.Codec) {
    // At 16 kHz mono 16-bit, a second is 32,000 bytes, so the 80,000 bytes fill 2.5 s, matching
    // the 2,500,000 µs duration; 3,200-byte buffers make 25 of them.
    val format = MediaFormat.createAudioFormat(mime, 16_000, 1)
    format.setLong(MediaFormat.KEY_DURATION, 2_500_000)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(80_000))
    ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(3_200, 3_200, decoder))
  }

  /**
   * A segment result carries its text as a one-item list under RESULTS_RECOGNITION.
   */
  private fun segment(text: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
  }

  @Test
  fun captionsTimeSegmentsByTheAudioWrittenWhenTheyArrive() {
    // The decoder takes a permit per buffer, so the test decides how much audio has been written
    // into the recognizer's pipe when each of its replies comes.
    val permits = Semaphore(0)
    addAudio("/clip.m4a") { input, output -> permits.acquire(); output.put(input) }
    var step = 0
    val outcome = AppHost.call(AppHost.launch(), "captions", """["/clip.m4a","sk-SK"]""") {
      // Acts only while the decoder waits for its next buffer.
      if (!permits.hasQueuedThreads()) return@call
      val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
      when {
        // Step 0 releases 10 buffers, 1.0 s of audio, before the recognizer is needed.
        step == 0 -> permits.release(10)
        // Returning here skips step++, so step 1 waits until a recognizer exists.
        recognizer == null -> return@call
        step == 1 -> {
          // This segment arrives with 1.0 s written, so it spans 0 to 1,000,000 µs; the 15 buffers
          // then bring the total to all 25, 2.5 s.
          recognizer.triggerOnSegmentResults(segment("Dobry den"))
          permits.release(15)
        }
        step == 2 -> {
          // The second segment arrives with 2.5 s written, so it runs from 1,000,000 to 2,500,000
          // µs, and the session end lets the call resolve.
          recognizer.triggerOnSegmentResults(segment("ako sa mate"))
          recognizer.triggerOnEndOfSegmentedSession()
        }
      }
      step++
    }
    // Lets the decoder take the end of stream and stop.
    permits.release()

    assertEquals(
      listOf(
        mapOf("startUs" to 0L, "endUs" to 1_000_000L, "text" to "Dobry den"),
        mapOf("startUs" to 1_000_000L, "endUs" to 2_500_000L, "text" to "ako sa mate"),
      ),
      outcome.value,
    )
    val bodies = outcome.events.filter { it.first == "onCaptionsProgress" }.map { it.second!! }
    // distinct keeps the first-seen order, so the states must first appear in this order.
    assertEquals(listOf("decoding", "recognizing", "done"), bodies.map { it["state"] }.distinct())
    // One progress event per 0.1 s buffer: the tenth has 1 s of the 2.5 s written.
    val progress = bodies.map { it["progress"] as Double }.filter { it > 0 }
    // Zero values are dropped first, so index 9 is the tenth positive report: 10 of 25 buffers,
    // 1.0 / 2.5 = 0.4.
    assertEquals(0.4, progress[9], 1e-6)
  }

  @Test
  fun captionsOfASourceWithoutAudioReject() {
    // The source has only a video track with no sample data.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/silent.mp4"),
      MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), ByteArray(0))
    val outcome = AppHost.call(AppHost.launch(), "captions", """["/silent.mp4","sk-SK"]""")
    assertEquals("Subor nema zvukovu stopu: /silent.mp4", outcome.error?.message)
  }

  @Test
  fun captionsWithoutAnOnDeviceRecognizerReject() {
    // No audio is registered for /clip.m4a in this test, and the expected message is the
    // availability one, so that check is the one that answers here.
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    val outcome = AppHost.call(AppHost.launch(), "captions", """["/clip.m4a","sk-SK"]""")
    assertEquals("Rozpoznavanie reci v zariadeni nie je dostupne", outcome.error?.message)
  }

  @Test
  fun captionsRejectWhenTheRecognizerLacksTheLanguage() {
    addAudio("/clip.m4a") { input, output -> output.put(input) }
    // The error is triggered on the latest recognizer as soon as one exists; the safe call does
    // nothing until then.
    val outcome = AppHost.call(AppHost.launch(), "captions", """["/clip.m4a","xx-XX"]""") {
      ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        ?.let { shadowOf(it).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) }
    }
    // The rejection message embeds the requested tag.
    assertEquals("Jazyk xx-XX nie je v zariadeni k dispozicii", outcome.error?.message)
  }

  @Test
  fun speechLanguagesResolveInstalledSupportedAndSystem() {
    val support = RecognitionSupport.Builder()
      .setInstalledOnDeviceLanguages(listOf("sk-SK"))
      .setSupportedOnDeviceLanguages(listOf("sk-SK", "en-US"))
      .build()
    // triggerSupportResult hands the built RecognitionSupport to the recognizer's support
    // callback.
    val outcome = AppHost.call(AppHost.launch(), "speechLanguages", "[]") {
      ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).triggerSupportResult(support) }
    }
    // "system" is compared with the default locale at run time, so the test does not depend on the
    // machine's locale.
    assertEquals(
      mapOf("installed" to listOf("sk-SK"), "supported" to listOf("sk-SK", "en-US"),
        "system" to Locale.getDefault().toLanguageTag()),
      outcome.value,
    )
  }
}
