/*
 * Calls segmentPerson through the VideoTransformer module on a placeholder portrait file whose
 * width, height and rotation are registered with ShadowMediaMetadataRetriever. One test checks the
 * resolved uri, cut duration and rotated display size, and another checks the rejection for a
 * missing source. A third starts a matte without awaiting it, runs one main-looper task, then
 * calls cancelExport and checks that the matte rejects and leaves no output file.
 */
package com.norvolio.videotransformer

import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.os.Looper
import com.norvolio.clipcore.AppHost
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/** segmentPerson through the module, as the app calls it, on the Media3 stand-in. */
@RunWith(RobolectricTestRunner::class)
class PersonMatteTest {
  @get:Rule val tmp = TemporaryFolder()

  private val activity by lazy { AppHost.launch() }

  /**
   * The file is created and its metadata registered under its path the first time source is read.
   */
  private val source by lazy {
    tmp.newFile("portrait.mp4").apply {
      writeBytes(ByteArray(64))
      // Recorded 1920x1080 and turned a quarter: shown 1080x1920.
      for ((key, value) in mapOf(METADATA_KEY_VIDEO_WIDTH to "1920", METADATA_KEY_VIDEO_HEIGHT to "1080",
          METADATA_KEY_VIDEO_ROTATION to "90"))
        ShadowMediaMetadataRetriever.addMetadata(path, key, value)
    }.path
  }

  /**
   * The arguments go in as a JSON array: source, output path, 1,000,000 and 3,000,000 µs bounds,
   * then "emoji", null and "*".
   */
  private fun args(uri: String, out: File) = """["$uri", "${out.path}", 1000000, 3000000, "emoji", null, "*"]"""

  @Test
  fun segmentPersonResolvesWithTheCutsDurationAndDisplaySize() {
    val out = File(tmp.root, "matte/out.mp4")
    val outcome = AppHost.call(activity, "segmentPerson", args(source, out))
    val result = outcome.value as Map<*, *>
    assertEquals("file://${out.path}", result["uri"])
    // 3,000,000 − 1,000,000 = 2,000,000 µs.
    assertEquals(2_000_000L, result["durationUs"])
    // The 90° rotation swaps 1920 x 1080 to the displayed 1080 x 1920.
    assertEquals(1080, result["width"])
    assertEquals(1920, result["height"])
    assertTrue(out.exists())
    // The last event must report progress 1.0.
    assertEquals(1.0, outcome.events.last().second!!["progress"])
  }

  @Test
  fun missingSourceRejectsThroughTheListener() {
    // The source file does not exist, and the rejection message must include the "(kod 2005)"
    // text.
    val error = AppHost.call(activity, "segmentPerson", args("${tmp.root}/gone.mp4", File(tmp.root, "out.mp4"))).error!!
    assertEquals("ERR_EXPORT_FAILED", error.code)
    assertTrue(error.message!!.contains("(kod 2005)"))
  }

  @Test
  fun cancelExportDuringAMatteRejectsItAndResolvesItself() {
    val out = File(tmp.root, "out.mp4")
    var matteError: CodedException? = null
    // callFunction is used directly with a Promise that only records the error, so the test does
    // not wait for the result and can cancel while the matte is running.
    AppHost.host(activity).callFunction("VideoTransformer", "segmentPerson", JSONArray(args(source, out)),
      Promise { _, e -> matteError = e })
    // Runs PersonMatteRunnable only: the matte has started and is not done.
    shadowOf(Looper.getMainLooper()).runOneTask()
    // cancelExport settles on its own with a null value, while the pending matte is rejected with
    // the cancel message and no output file is left behind.
    val cancel = AppHost.call(activity, "cancelExport", "[]")
    assertTrue(cancel.settled)
    assertNull(cancel.value)
    assertEquals("zrusene (cancel)", matteError!!.message)
    assertFalse(out.exists())
  }
}
