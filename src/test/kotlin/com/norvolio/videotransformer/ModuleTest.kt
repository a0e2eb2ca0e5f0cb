/*
 * Checks that MainActivity starts under Robolectric, that its host registers the VideoTransformer
 * module with its event names, and that the module's zip, waveform, analyzeScene and probe
 * functions answer through AppHost.call. Inputs are built with temporary files or registered with
 * Robolectric's extractor, codec and metadata retriever shadows, keyed by path. call asserts that
 * each promise settled before the value or error is read. The tests cover both resolved values and
 * coded errors.
 */
package com.norvolio.videotransformer

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import com.norvolio.clipcore.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/** The app starts, its host creates the module, and the module's synchronous jobs answer. */
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  @get:Rule val tmp = TemporaryFolder()

  /**
   * Each test instance launches its own activity, on first use.
   */
  private val activity by lazy { AppHost.launch() }

  private fun call(function: String, args: String) = AppHost.call(activity, function, args).also { assertTrue(it.settled) }

  @Test
  fun appStartsAndHostCreatesTheModule() {
    assertFalse(activity.isFinishing)
    // getValue throws if no module is registered under that name; each entry pairs the module
    // instance with its definition.
    val (module, definition) = AppHost.host(activity).modules.getValue("VideoTransformer")
    assertTrue(module is VideoTransformerModule)
    // The definition must declare these three events, in this order.
    assertEquals(listOf("onProgress", "onModelProgress", "onCaptionsProgress"), definition.events)
    // Above API 30 back runs the default handling, which finishes the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun zipStoresMediaAndDeflatesJson() {
    val src = tmp.newFolder("project")
    File(src, "data").mkdirs()
    // The JSON text is 12 bytes long.
    File(src, "data/project.json").writeText("""{"clips":[]}""")
    File(src, "clip.mp4").writeBytes(ByteArray(1000) { it.toByte() })
    val dest = File(tmp.root, "out/project.zip")
    val result = call("zip", """["${src.path}","file://${dest.path}"]""").value as Map<*, *>
    // bytes is the uncompressed total of both files, 1000 + 12; zipBytes is the size of the
    // written archive.
    assertEquals(1000L + 12, result["bytes"])
    assertEquals(dest.length(), result["zipBytes"])
    ZipFile(dest).use { zip ->
      assertEquals(ZipEntry.DEFLATED, zip.getEntry("data/project.json").method)
      assertEquals(ZipEntry.STORED, zip.getEntry("clip.mp4").method)
      assertEquals(1000, zip.getInputStream(zip.getEntry("clip.mp4")).readBytes().size)
    }
  }

  @Test
  fun waveformGivesPeaksPerBucketAndNothingWithoutAudio() {
    // One second of 8 kHz mono PCM: half at amplitude 0.5, half at 0.25.
    val pcm = ByteBuffer.allocate(16000).order(ByteOrder.nativeOrder())
    for (i in 0 until 8000) pcm.putShort((if (i < 4000) 16384 else 8192).toShort())
    val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1)
    format.setLong(MediaFormat.KEY_DURATION, 1_000_000L)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/media/song.m4a"), format, pcm.array())
    // The decoder copies its input unchanged, and a 16,000-byte buffer takes the whole second at
    // once.
    ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(16000, 16000) { input, output -> output.put(input) })
    assertEquals(listOf(0.5, 0.25), call("waveform", """["file:///media/song.m4a", 2]""").value)

    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/media/silent.mp4"), MediaFormat.createVideoFormat("video/avc", 64, 36), ByteArray(8))
    // A source with no audio track resolves to an empty list rather than rejecting.
    assertEquals(emptyList<Double>(), call("waveform", """["/media/silent.mp4", 2]""").value)
  }

  @Test
  fun analyzeSceneSamplesDiffAndFocusWithProgress() {
    val path = "/media/scene.mp4"
    // The duration metadata is in milliseconds: 2000 ms is 2 s.
    ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "2000")
    val black = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
    // The second frame is black with a white square in its lower right quarter.
    val square = black.copy(Bitmap.Config.ARGB_8888, true)
    // The square covers x 44..55 and y 24..31, so its centre is about (50 / 64, 28 / 36), roughly
    // (0.78, 0.78).
    for (y in 24 until 32) for (x in 44 until 56) square.setPixel(x, y, Color.WHITE)
    ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), 0L, 64, 36, black)
    ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), 1_000_000L, 64, 36, square)
    // With a 1,000,000 µs step over 2 s, samples fall at 0 and 1,000,000 only, so the 2 s end gets
    // no sample.
    val outcome = call("analyzeScene", """["$path", 1000000, 0, 0]""")
    val samples = outcome.value as List<*>
    assertEquals(2, samples.size)
    val (first, second) = samples.map { it as Map<*, *> }
    assertEquals(0L, first["tUs"])
    // The first sample has no frame before it, so its diff is 0.
    assertEquals(0.0, first["diff"])
    assertEquals(1_000_000L, second["tUs"])
    assertTrue(second["diff"] as Double > 0.0)
    assertTrue(second["cx"] as Double > 0.6 && second["cy"] as Double > 0.6)
    // Each of the two samples reports progress: 1 / 2 = 0.5, then 1.0.
    assertEquals(listOf(0.5, 1.0), outcome.events.map { it.second!!["progress"] })
  }

  @Test
  fun probeReadsMetadataAndRejectsUnreadableFiles() {
    val path = "/media/clip.mp4"
    // Metadata values are strings; the 1500 ms duration must come back as 1,500,000 µs and "yes"
    // as true.
    for ((key, value) in mapOf(METADATA_KEY_DURATION to "1500", METADATA_KEY_VIDEO_WIDTH to "1920",
        METADATA_KEY_VIDEO_HEIGHT to "1080", METADATA_KEY_VIDEO_ROTATION to "90", METADATA_KEY_HAS_AUDIO to "yes"))
      ShadowMediaMetadataRetriever.addMetadata(path, key, value)
    assertEquals(
      mapOf("durationUs" to 1_500_000L, "width" to 1920, "height" to 1080, "rotation" to 90, "hasAudio" to true),
      call("probe", """["file://$path"]""").value)

    // Reading this path throws, and probe rejects with ERR_PROBE_FAILED and a message naming the
    // path.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/media/broken.mp4"), IllegalArgumentException("bad"))
    val error = call("probe", """["/media/broken.mp4"]""").error!!
    assertEquals("ERR_PROBE_FAILED", error.code)
    assertEquals("Subor sa nepodarilo precitat: /media/broken.mp4", error.message)
  }
}
