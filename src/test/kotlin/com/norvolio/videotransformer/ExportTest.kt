/*
 * Calls export through AppHost.call with a JSON project spec and checks the resolved map, the
 * written file and the onProgress events. Source files are 64-byte placeholders in a temporary
 * folder, and metadata is added through ShadowMediaMetadataRetriever where a test needs it. export
 * asserts that the promise settled before any value or error is read.
 */
package com.norvolio.videotransformer

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
import com.norvolio.clipcore.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/** export through the module, as the app calls it, on the Media3 stand-in. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
  @get:Rule val tmp = TemporaryFolder()

  /**
   * JUnit makes a new instance per test, so each test launches its own activity, and only when it
   * first uses one.
   */
  private val activity by lazy { AppHost.launch() }

  /**
   * The path exists and is not empty, but the bytes are zeros rather than real media.
   */
  private fun file(name: String) = tmp.newFile(name).apply { writeBytes(ByteArray(64)) }.path

  /**
   * The spec is wrapped in a JSON array as the single argument; asserting settled makes a timeout
   * fail here rather than as a null value later.
   */
  private fun export(spec: String) = AppHost.call(activity, "export", "[$spec]").also { assertTrue(it.settled) }

  @Test
  fun fullProjectResolvesWithDurationSizeAndProgress() {
    val text = tmp.newFile("text.png")
    // A newly created ARGB_8888 bitmap is fully transparent, so this is a 40 x 20 transparent PNG.
    text.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val out = File(tmp.root, "out/movie.mp4")
    val outcome = export("""{
      "outputPath": "file://${out.path}", "width": 720, "height": 1280, "durationUs": 3000000,
      "videoItems": [
        {"sourceUri": "${file("clip.mp4")}", "durationUs": 2000000, "inUs": 0, "outUs": 2000000},
        {"sourceUri": "${file("photo.jpg")}", "isImage": true, "timelineStartUs": 2000000, "durationUs": 1000000,
         "inUs": 0, "outUs": 1000000}],
      "overlayVideos": [{"sourceUri": "${file("layer.mp4")}", "timelineStartUs": 500000, "durationUs": 1000000,
        "inUs": 0, "outUs": 1000000, "sourceDurationUs": 1000000, "sourceWidth": 1920, "sourceHeight": 1080}],
      "audioItems": [{"sourceUri": "${file("music.m4a")}", "inUs": 0, "outUs": 3000000, "volume": 0.8}],
      "overlays": [{"pngPath": "${text.path}", "startUs": 0, "endUs": 3000000}],
      "effects": [{"effectId": "confetti", "seed": 7, "startUs": 0, "endUs": 3000000}],
      "drawings": [{"points": [0.1, 0.1, 0.9, 0.9], "startUs": 0, "endUs": 3000000}]
    }""")
    val result = outcome.value as Map<*, *>
    assertEquals("file://${out.path}", result["uri"])
    // The resolved duration is the spec's durationUs of 3,000,000.
    assertEquals(3_000_000L, result["durationUs"])
    assertEquals(720, result["width"])
    assertEquals(1280, result["height"])
    assertTrue(out.exists())
    // At least two progress reports must arrive, and the last one must be exactly 1.0.
    val progress = outcome.events.filter { it.first == "onProgress" }.map { it.second!!["progress"] as Double }
    assertTrue(progress.size >= 2)
    assertEquals(1.0, progress.last(), 0.0)
  }

  @Test
  fun audioOnlyExportResolvesWithTheLongestSound() {
    val clip = file("clip.mp4")
    // The clip is marked as having audio, so its sound counts in an audio-only export.
    ShadowMediaMetadataRetriever.addMetadata(clip, METADATA_KEY_HAS_AUDIO, "yes")
    val result = export("""{
      "outputPath": "${tmp.root}/voice.m4a", "audioOnly": true,
      "videoItems": [{"sourceUri": "$clip", "durationUs": 2000000, "inUs": 500000, "outUs": 2500000}],
      "audioItems": [{"sourceUri": "${file("music.m4a")}", "timelineStartUs": 250000, "inUs": 0, "outUs": 1500000}]
    }""").value as Map<*, *>
    // The clip's audio runs 500,000 to 2,500,000, i.e. 2 s; the music starts at 250,000 and lasts
    // 1.5 s, ending at 1,750,000; the longer 2 s wins.
    assertEquals(2_000_000L, result["durationUs"])
    // An audio-only export reports width 0.
    assertEquals(0, result["width"])
  }

  @Test
  fun projectWithoutVideoRejects() {
    // A spec with no videoItems is rejected with ERR_EXPORT_FAILED.
    val error = export("""{"outputPath": "${tmp.root}/x.mp4"}""").error!!
    assertEquals("ERR_EXPORT_FAILED", error.code)
    assertEquals("Projekt nema ziadne video - nie je co exportovat.", error.message)
  }
}
