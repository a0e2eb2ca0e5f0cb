/*
 * Runs removeBackground and ensureModel through AppHost.call on a launched MainActivity, in native
 * graphics mode so bitmaps hold real pixels. picture writes a PNG with a red rectangle on white
 * into the temporary folder, and its path, an output file and a mode go in as a JSON array. The
 * success test checks the resolved map, then decodes the output and checks every pixel's alpha.
 * Other tests check the coded error for a missing input, the fallback when SegmentationService
 * cannot be bound, and ensureModel's rejection.
 */
package com.norvolio.videotransformer

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.norvolio.clipcore.AppHost
import com.norvolio.clipcore.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** removeBackground and ensureModel, called through the module as the app's start calls them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundRemovalTest {
  /**
   * Each test gets a fresh root, so picture's fixed name "in.png" works once per test; a second
   * newFile with the same name in one test would throw.
   */
  @get:Rule val tmp = TemporaryFolder()

  /** A 400x300 white picture with a red 150x120 rectangle at (100, 80); padding is 4 px. */
  private fun picture(): File {
    // Index i is pixel (i % W, i / W), and it is red when x is 100..249 and y is 80..199, e.g. i =
    // 80 * 400 + 100 = 32100 is (100, 80), the rectangle's top-left corner.
    val px = IntArray(W * H) { i -> if (i % W - 100 in 0 until 150 && i / W - 80 in 0 until 120) Color.RED else Color.WHITE }
    val file = tmp.newFile("in.png")
    file.outputStream().use { Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
  }

  /**
   * The default launches a fresh activity for each call; passing one in lets a test change the
   * shadow application before calling.
   */
  private fun removeBackground(input: String, out: File, mode: String, activity: MainActivity = AppHost.launch()) =
    AppHost.call(activity, "removeBackground", JSONArray(listOf(input, out.path, mode)).toString())

  @Test
  fun removeBackgroundCutsTheSubjectOutInSelfieAndAutoModes() {
    val input = picture().path
    for (mode in listOf("selfie", "auto")) {
      // Each mode writes into its own subfolder, which is not created here, so the call has to
      // create the output's parent directory.
      val out = File(tmp.root, "$mode/out.png")
      val outcome = removeBackground(input, out, mode)
      assertEquals(mode, null, outcome.error)
      // 158 x 128 is the 150 x 120 subject plus 4 px of padding on each side, so the cut is
      // cropped to the subject; fallback is null because the requested mode ran.
      assertEquals(mode, mapOf("uri" to "file://${out.path}", "path" to out.path, "width" to 158, "height" to 128,
        "cropped" to true, "fallback" to null), outcome.value)
      val cut = out.inputStream().use { BitmapFactory.decodeStream(it) }
      assertEquals(158 to 128, cut.width to cut.height)
      for (y in 0 until cut.height) for (x in 0 until cut.width) {
        // The subject sits 4 px in from the cut's edges: (3, 3) must be transparent, (4, 4) and
        // (153, 123) opaque, and (154, 4) transparent again.
        val onSubject = x - 4 in 0 until 150 && y - 4 in 0 until 120
        assertEquals("$mode ($x, $y)", if (onSubject) 255 else 0, Color.alpha(cut.getPixel(x, y)))
      }
    }
  }

  @Test
  fun removeBackgroundRejectsAFileThatDoesNotExist() {
    val missing = File(tmp.root, "missing.png").path
    val error = removeBackground(missing, File(tmp.root, "out.png"), "auto").error!!
    assertEquals("ERR_BACKGROUND_REMOVAL_FAILED", error.code)
    // The rejection message must name the path that was given.
    assertTrue(error.message, error.message!!.contains(missing))
  }

  @Test
  fun removeBackgroundFallsBackToSelfieWhenTheServiceCannotBeBound() {
    val input = picture().path
    val activity = AppHost.launch()
    // The component is declared unbindable before the call, so binding SegmentationService fails
    // and "auto" still resolves, reporting fallback "unavailable" with the same 158 x 128 cut.
    shadowOf(RuntimeEnvironment.getApplication())
      .declareComponentUnbindable(ComponentName(activity, SegmentationService::class.java))
    val out = File(tmp.root, "out.png")
    val value = removeBackground(input, out, "auto", activity).value as Map<*, *>
    assertEquals("unavailable", value["fallback"])
    assertEquals(158 to 128, value["width"] to value["height"])
    assertTrue(out.isFile)
  }

  @Test
  fun ensureModelRejectsWithoutPlayServices() {
    val error = AppHost.call(AppHost.launch(), "ensureModel", "[]").error!!
    assertEquals("ERR_BACKGROUND_REMOVAL_FAILED", error.code)
    // Under Robolectric the ModuleInstall API is not available, and the rejection message starts
    // with that status text.
    assertTrue(error.message, error.message!!.startsWith("17: API: ModuleInstall.API is not available on this device"))
  }

  private companion object {
    const val W = 400
    const val H = 300
  }
}
