/*
 * Renders time-driven particle, light and audio-bar effects into a reduced-size bitmap that Media3
 * composites over the video frames. getBitmap clears one of two alternating bitmaps, turns the
 * presentation time into seconds since startUs, asks the companion's particlesAt for a list of
 * Particle descriptions, and paints each one through drawParticle, which maps the shape string to
 * Canvas calls. particlesAt either hands a frame-wide effect to its own generator or runs a shared
 * per-particle life-cycle loop sized by SPECS. All randomness comes from hash01 over (seed, index,
 * key), so equal arguments give equal particles. getOverlaySettings scales the bitmap back up by
 * the factor it was shrunk, and releaseBitmaps recycles all three bitmaps.
 */
package com.norvolio.videotransformer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.media3.common.OverlaySettings
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.StaticOverlaySettings
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Particle / overlay effects drawn as a [BitmapOverlay]: particle showers (snow, hearts, money,
 * confetti, fireflies, fireworks, matrix, …), audio bars and light effects (fog, rays, glitch,
 * vignette, countdown …).
 *
 * Deterministic: every frame depends only on the seed and the time.
 */
class ParticleOverlay(
    private val effectId: String,
    private val intensity: Double,
    private val seed: Int,
    private val startUs: Long,
    private val endUs: Long,
    videoWidth: Int,
    videoHeight: Int,
    private val levels: List<Double>? = null,
) : BitmapOverlay() {

  /**
   * Every coordinate and size is computed in the small bitmap's pixels. A 1920x1080 video gives a
   * 960x540 bitmap, which getOverlaySettings enlarges by this same factor.
   */
  private val scale = 2 // render at reduced resolution; the overlay is scaled back up
  /**
   * The floor of 2 keeps the bitmaps valid for tiny inputs: a width of 3 gives 3 / 2 = 1, which is
   * raised to 2.
   */
  private val w = maxOf(2, videoWidth / scale)
  private val h = maxOf(2, videoHeight / scale)

  // Double-buffered: alternates between two bitmaps frame by frame.
  private val bitmaps = arrayOf(
      Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888),
      Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
  /**
   * Toggled before each draw, so the first visible frame uses bitmaps[1] and consecutive calls
   * return different bitmaps. The one returned for the previous frame is left untouched while the
   * next one is drawn.
   */
  private var flip = 0
  /**
   * Returned outside the visible window. A freshly created ARGB_8888 bitmap is fully transparent,
   * and getOverlaySettings also sets alpha 0 there.
   */
  private val empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

  /**
   * One Paint and one Path are reused for every particle. drawParticle resets the paint first, and
   * the path shapes reset the path, so settings from one particle do not leak into the next.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val path = Path()

  /**
   * Half-open window: startUs is visible and endUs is not. If endUs is not greater than startUs,
   * nothing is ever drawn.
   */
  private fun visibleAt(t: Long): Boolean = t in startUs until endUs

  override fun getBitmap(presentationTimeUs: Long): Bitmap {
    // Returns before touching flip, so invisible frames do not advance the double buffer.
    if (!visibleAt(presentationTimeUs)) return empty
    flip = 1 - flip
    val bmp = bitmaps[flip]
    val canvas = Canvas(bmp)
    // The buffer still holds the frame drawn two calls earlier, and CLEAR mode wipes it to
    // transparent rather than blending over it.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    // Time is measured from the start of the window, so effects with a fixed run, such as
    // countdown or explosion, begin at 0 when the overlay appears. For example, 2_500_000 µs with
    // startUs 1_000_000 gives 1.5 s.
    val tSec = (presentationTimeUs - startUs) / 1_000_000.0
    // The reduced width and height are passed, so generators place particles directly in bitmap
    // pixels.
    val particles = particlesAt(effectId, intensity, seed, tSec, w.toDouble(), h.toDouble(), levels)
    for (p in particles) drawParticle(canvas, p)
    return bmp
  }

  /**
   * Alpha 0 outside the window hides the 1x1 placeholder. The scale matches `scale`, so the
   * half-size bitmap covers the full frame.
   */
  override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings =
      StaticOverlaySettings.Builder()
          .setAlphaScale(if (visibleAt(presentationTimeUs)) 1f else 0f)
          .setScale(scale.toFloat(), scale.toFloat())
          .build()

  /**
   * Each bitmap is checked with isRecycled first, so a second call does nothing to bitmaps that
   * are already recycled.
   */
  fun releaseBitmaps() {
    for (b in bitmaps) if (!b.isRecycled) b.recycle()
    if (!empty.isRecycled) empty.recycle()
  }

  private fun drawParticle(canvas: Canvas, p: Particle) {
    paint.reset()
    paint.isAntiAlias = true
    // Particle colors are 24-bit RGB, so the top byte is forced to 0xFF and the visible opacity
    // then comes only from the alpha set on the next line.
    paint.color = (0xFF shl 24) or p.color
    // The alpha is clamped to 0..1 before it is scaled, so negative fades give 0 and values above
    // 1 give 255. For example, 0.5 gives 127.5, which rounds to 128.
    paint.alpha = (p.alpha.coerceIn(0.0, 1.0) * 255).roundToInt()
    paint.style = Paint.Style.FILL
    // For most shapes this acts as a radius or half-extent. Box shapes ignore it and use p.w and
    // p.h instead.
    val s = p.size.toFloat()

    when (p.shape) {
      "scanlines" -> {
        // Horizontal 1 px lines every `gap` px over the whole frame.
        val gap = maxOf(2f, s)
        // Lines sit at y = 0, gap, 2*gap and so on while y < h. With gap 3 and h 540, that is 180
        // one-pixel lines.
        var y = 0f
        while (y < h) {
          canvas.drawRect(0f, y, w.toFloat(), y + 1f, paint)
          y += gap
        }
      }
      "fill" -> canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
      "glow" -> {
        // soft radial glow
        val a = (p.alpha.coerceIn(0.0, 1.0) * 255).roundToInt()
        // The opacity is carried in the gradient colors rather than the paint. The paint alpha is
        // then set to 255 so the shader's alpha is not scaled down a second time.
        val inner = (a shl 24) or p.color
        // The outer stop keeps the same RGB at zero alpha, so the glow fades toward its own hue.
        // The inner color is solid out to 25% of the radius.
        val outer = p.color and 0x00FFFFFF
        paint.alpha = 255
        // RadialGradient rejects a radius that is not positive, so the radius is raised to at
        // least 1 px. The same radius is used for the circle drawn below.
        paint.shader = RadialGradient(
            p.x.toFloat(), p.y.toFloat(), maxOf(1f, s),
            intArrayOf(inner, inner, outer),
            floatArrayOf(0f, 0.25f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(p.x.toFloat(), p.y.toFloat(), maxOf(1f, s), paint)
        paint.shader = null
      }
      "vignette" -> {
        // Edges go transparent → dark without washing out the subject at the center.
        val a = (p.alpha.coerceIn(0.0, 1.0) * 255).roundToInt()
        // The gradient stays fully transparent out to 45% of the radius and then ramps up to this
        // color at the edge. CLAMP extends the edge color past the radius.
        val edge = (a shl 24) or p.color
        paint.alpha = 255
        paint.shader = RadialGradient(
            p.x.toFloat(), p.y.toFloat(), s,
            intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, edge),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        // The whole frame is filled. With the radius at 0.78 × the longer side, a 960x540 frame's
        // corners lie about 551 px from the center, roughly 0.74 of the 749 px radius, so they are
        // still inside the ramp.
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        paint.shader = null
      }
      else -> {
        // Translating and then rotating lets each shape below be drawn around the origin in its
        // own rotated frame. restore undoes both for the next particle.
        canvas.save()
        canvas.translate(p.x.toFloat(), p.y.toFloat())
        canvas.rotate(p.rotationDeg.toFloat())
        // A shape string not listed here draws nothing, but the save/restore pair still balances.
        when (p.shape) {
          "circle" -> canvas.drawCircle(0f, 0f, s, paint)
          "rect" -> canvas.drawRect(-s, -s * 0.65f, s, s * 0.65f, paint)
          "box" -> canvas.drawRect(
              (-p.w / 2).toFloat(), (-p.h / 2).toFloat(),
              (p.w / 2).toFloat(), (p.h / 2).toFloat(), paint)
          "ring" -> {
            // The stroke is centered on the circle, so the ring extends 9% of s both inside and
            // outside radius s.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = s * 0.18f
            canvas.drawCircle(0f, 0f, s, paint)
          }
          "star" -> {
            path.reset()
            // The 8 vertices alternate between radius s and 0.4 s, 45° apart, starting straight up
            // at -90°. The result is a four-pointed star.
            val points = 8
            val inner = s * 0.4f
            for (k in 0 until points) {
              val r = if (k % 2 == 0) s.toDouble() else inner.toDouble()
              val ang = -PI / 2 + PI * k / (points / 2)
              val x = (r * cos(ang)).toFloat()
              val y = (r * sin(ang)).toFloat()
              if (k == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            canvas.drawPath(path, paint)
          }
          "heart" -> {
            path.reset()
            // Two mirrored cubic curves run from the lower tip at +0.9 s to the notch at -0.3 s
            // and back. Canvas y grows downward, so the tip points down.
            path.moveTo(0f, s * 0.9f)
            path.cubicTo(-s * 1.1f, s * 0.1f, -s * 0.9f, -s * 0.9f, 0f, -s * 0.3f)
            path.cubicTo(s * 0.9f, -s * 0.9f, s * 1.1f, s * 0.1f, 0f, s * 0.9f)
            path.close()
            canvas.drawPath(path, paint)
          }
          "arc" -> {
            // Pie slice of p.sweep degrees from the rotated 0° (countdown rotates by -90° → 12 o'clock).
            val rr = RectF(-s, -s, s, s)
            // With useCenter = true the arc is closed to the center as a pie slice. The start
            // angle 0 is 3 o'clock in the rotated frame.
            canvas.drawArc(rr, 0f, p.sweep.toFloat(), true, paint)
          }
          "text" -> {
            paint.textSize = s
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.DEFAULT_BOLD
            val fm = paint.fontMetrics
            // ascent is negative and descent is positive, so this baseline puts the glyph's
            // vertical middle on y = 0. For example, ascent -20 and descent 5 give a baseline of
            // 7.5.
            val baseline = -(fm.ascent + fm.descent) / 2f
            canvas.drawText(p.text, 0f, baseline, paint)
          }
        }
        canvas.restore()
      }
    }
  }

  /**
   * Plain drawing description. x and y are bitmap pixels, color is 24-bit RGB, alpha is 0..1
   * (clamped at draw time), and shape chooses the drawParticle branch. w and h are read only by
   * box shapes, sweep only by arc, and text only by text.
   */
  class Particle(
      val x: Double,
      val y: Double,
      val size: Double,
      val rotationDeg: Double,
      val alpha: Double,
      val color: Int,
      val shape: String,
      val w: Double = 0.0,
      val h: Double = 0.0,
      val sweep: Double = 0.0, // degrees of the "arc" (clock) slice
      val text: String = "", // glyph for the "text" shape (e.g. matrix '0'/'1')
  )

  // Per-type recipe: base particle count (at intensity 1 and 1920x1080) + lifetime (s).
  private class Spec(val base: Int, val life: Double)

  /**
   * Every generator is a pure function of its arguments. Time and seed fully decide the output,
   * which keeps preview and export identical for the same inputs.
   */
  companion object {
    /**
     * One full turn in radians. Phases are drawn as rnd × TAU, and frequencies in cycles per
     * second are multiplied by TAU × time.
     */
    private const val TAU = 2.0 * Math.PI
    /** Per-bar colors of the visualizer. */
    private val VIS_COLORS = intArrayOf(
        0x4C8DFF, 0x3ED598, 0xFFD54A, 0xFF8C42, 0xFF4D5E, 0xC86BFF)
    /**
     * Palettes are indexed with floor(rnd × size). rnd is below 1, so the index stays below size,
     * and some call sites add coerceAtMost as a second guard.
     */
    private val CONFETTI = intArrayOf(0xFF4D5E, 0xFFD54A, 0x4C8DFF, 0x3ED598, 0xFF8C42, 0xC86BFF, 0xFFFFFF)
    private val HEARTS = intArrayOf(0xFF4D6D, 0xFF7A9E, 0xFF2E63, 0xFFB3C6)
    private val SPARKS = intArrayOf(0xFFFFFF, 0xFFF3B0, 0xFFE066, 0xCFE8FF)
    private val EMBERS = intArrayOf(0xFFB347, 0xFF7A1A, 0xFFD166, 0xFF4D1A)
    private val BALLOONS = intArrayOf(0xFF4D5E, 0xFFD54A, 0x4C8DFF, 0x3ED598, 0xC86BFF, 0xFF8C42)
    private val MONEY = intArrayOf(0x6FBF73, 0x4CAF50, 0x8BC34A, 0x2E7D32)

    /**
     * Only ids reaching the shared loop in particlesAt use this table. "shake" has an entry but
     * returns earlier, and any id absent here yields an empty list.
     */
    private val SPECS: Map<String, Spec> = mapOf(
        "confetti" to Spec(90, 4.5), "sparkles" to Spec(60, 1.6), "snow" to Spec(120, 7.0),
        "hearts" to Spec(26, 5.0), "bubbles" to Spec(34, 6.0), "rain" to Spec(220, 0.9),
        "petals" to Spec(40, 6.0), "leaves" to Spec(28, 6.5), "bokeh" to Spec(24, 8.0),
        "fireflies" to Spec(30, 4.0), "stars" to Spec(90, 2.2), "embers" to Spec(70, 3.0),
        "balloons" to Spec(14, 9.0), "dust" to Spec(80, 10.0), "money" to Spec(30, 5.5),
        "shake" to Spec(0, 1.0), "fireworks" to Spec(168, 2.2), "lightning" to Spec(28, 2.4),
        "matrix" to Spec(70, 3.5), "shootingstars" to Spec(6, 2.6),
    )

    /**
     * Chosen per burst slot through fwRnd, so all particles of one burst share a single color.
     */
    private val FIREWORK_COLORS = intArrayOf(0xFF4D5E, 0xFFD54A, 0x4C8DFF, 0x3ED598, 0xFF8C42, 0xC86BFF, 0xFFFFFF)
    /**
     * Glyph pool for the matrix rain. The index is floor(hash × 8), which always falls within
     * 0..7.
     */
    private val MATRIX_CHARS = arrayOf("0", "1", "7", "3", "A", "F", "C", "9")

    /** Deterministic pseudo-random in [0,1) from an integer hash of (seed, i, k). */
    fun hash01(seed: Int, i: Int, k: Int): Double {
      // i and k are offset by 1, so index 0 or key 0 still changes the mix. The Int
      // multiplications wrap on overflow, which the mixing relies on.
      var n = (seed xor (i + 1) * -1640531535 xor (k + 1) * -2048144777)
      // Each xor-shift and multiply step spreads high bits into low bits, so nearby (i, k) pairs
      // give unrelated outputs.
      n = ((n xor (n ushr 15)) * 739982445)
      n = ((n xor (n ushr 12)) * 695872825)
      n = (n xor (n ushr 15))
      // toUInt reads the 32 bits as 0..2^32-1, and dividing by 2^32 gives a value in [0, 1) that
      // never reaches 1.
      return n.toUInt().toDouble() / 4294967296.0
    }

    /**
     * The key is shifted by cycleKey + 1, so rnd never reuses key 0, which hash01(seed, i, 0) spends
     * on the per-particle clock offset. With cycleKey = cycle * 16, keep k below 15 so neighbouring
     * cycles never share keys.
     */
    private fun rnd(seed: Int, i: Int, cycleKey: Int, k: Int): Double = hash01(seed, i, cycleKey + k + 1)

    // Per-burst (fireworks) and per-bolt (lightning) keys, offset so they don't collide with rnd().
    private fun fwRnd(seed: Int, i: Int, cycleKey: Int, k: Int): Double = hash01(seed, i + 1000, cycleKey + k + 1)
    /**
     * Uses index idx + 2000, the same index the lightning clock offset passes to hash01 with key
     * 0. ltRnd itself always uses keys of cycleKey + 1 or more.
     */
    private fun ltRnd(seed: Int, i: Int, cycleKey: Int, k: Int): Double = hash01(seed, i + 2000, cycleKey + k + 1)

    /**
     * Audio level at [tSec] from [levels] (one value per 40 ms); without levels a pulsing beat is
     * synthesized.
     */
    fun levelAt(levels: List<Double>?, tSec: Double): Double {
      // Returns a value only when there is at least one level. A null or empty list falls through
      // to the synthetic beat.
      if (levels != null && levels.isNotEmpty()) {
        // Converts seconds into 40 ms sample positions. For example, 1.01 s gives 25.25.
        val pos = tSec * 1_000_000.0 / 40_000.0
        // Negative times clamp to the first sample and times past the end clamp to the last. There
        // bi equals ai, so the last level is held.
        val ai = floor(pos).toInt().coerceIn(0, levels.size - 1)
        val bi = minOf(levels.size - 1, ai + 1)
        // Linear interpolation between neighbouring samples. Position 25.25 takes 75% of
        // levels[25] and 25% of levels[26]. For a negative position the fraction clamps to 0.
        val frac = (pos - ai).coerceIn(0.0, 1.0)
        return levels[ai] + (levels[bi] - levels[ai]) * frac
      }
      // sin(TAU × t) has a one-second period, so its absolute value peaks twice per second.
      // Squaring sharpens the peaks.
      val pulse = abs(sin(TAU * tSec))
      return 0.35 + 0.65 * pulse * pulse // 0.35..1.0
    }

    /** Particles of [effectId] at [tSec]. */
    fun particlesAt(effectId: String, intensity: Double, seed: Int, tSec: Double,
                    w: Double, h: Double, levels: List<Double>? = null): List<Particle> {
      // Size unit: the shorter side of the frame.
      val ref = minOf(w, h)
      // The visualizer is driven by the audio levels.
      if (effectId == "visualizer") return visualizer(intensity, seed, tSec, w, h, levels)

      // Frame-wide effects return here. Everything else falls through to the SPECS-driven
      // per-particle loop below.
      when (effectId) {
        // Frame-wide effects with their own generators.
        "flash" -> return flash(intensity, tSec)
        "fog" -> return fog(intensity, seed, tSec, w, h, ref)
        "vignette" -> {
          // At intensity 1 this gives 0.35 × 0.5 + 0.45 = 0.625. From intensity 2 upward it stays
          // at 0.8.
          val alpha = 0.35 * minOf(1.0, intensity / 2) + 0.45
          return listOf(vignette(alpha, w, h))
        }
        "rays" -> return rays(intensity, seed, tSec, w, h, ref)
        "lightleak" -> return lightLeak(intensity, seed, tSec, w, h, ref)
        "vhs" -> return vhs(intensity, seed, tSec, w, h, ref)
        "smoke" -> return smoke(intensity, seed, tSec, w, h, ref)
        "glitchcut" -> return glitchCut(intensity, seed, tSec, w, h, ref)
        "countdown" -> return countdown(tSec, w, h, ref)
        "oldfilm" -> return oldFilm(intensity, seed, tSec, w, h, ref)
        "explosion" -> return explosion(intensity, seed, tSec, w, h, ref)
        "shake" -> return emptyList() // shake draws nothing in the overlay
      }
      // An id with no generator and no spec draws nothing.
      val spec = SPECS[effectId] ?: return emptyList()
      // The count scales with the square root of the area relative to 1920x1080, and is at least
      // 1. The overlay passes the half-size bitmap, so a 1920x1080 video renders at 960x540:
      // factor 0.5, and snow at intensity 1 gets 60 particles. Lightning keeps its 28 particles,
      // 4 whole bolts of 7 segments, at any size and intensity.
      val n = if (effectId == "lightning") spec.base
          else maxOf(1, (spec.base * intensity * sqrt(w * h / (1920.0 * 1080.0))).roundToInt())
      // Every particle of the effect shares this cycle length. Each particle's phase within it
      // differs.
      val life = spec.life
      val out = ArrayList<Particle>(n)
      for (i in 0 until n) {
        // The offset is up to one full lifetime. With life 7 s, hash 0.5 and tSec 10, age is 13.5,
        // so cycle is 1, a is 6.5 s and p is about 0.93.
        val age = tSec + hash01(seed, i, 0) * life // desynchronized per-particle clock
        val cycle = floor(age / life).toInt()
        val a = age - cycle * life // age within the current cycle, 0..life
        val p = a / life // normalized life 0..1
        // rnd adds k + 1 to this key, so cycle 0 uses keys 1..15 and cycle 1 uses 17..31. Each new
        // cycle therefore draws fresh positions, speeds and colors.
        val r = cycle * 16 // per-cycle key offset → reborn elsewhere each cycle
        when (effectId) {
          "confetti" -> {
            // The horizontal base position is picked once per cycle. The sine drift added at the
            // end sways around it.
            val x = rnd(seed, i, r, 1) * w
            // The fall speed is 18–32% of the frame height per second, starting 6% above the top
            // edge.
            val y0 = (0.18 + 0.14 * rnd(seed, i, r, 2)) * h // fall speed
            val drift = w * (0.02 + 0.03 * rnd(seed, i, r, 3))
            val fr = 0.6 + 0.8 * rnd(seed, i, r, 4)
            val ph = rnd(seed, i, r, 5) * TAU
            val y = -h * 0.06 + y0 * a
            // Once a piece is more than 5% below the bottom it is skipped for the rest of its
            // cycle.
            if (y > h + h * 0.05) continue
            // Full opacity until 85% of life, then a linear fade to 0 at the end of the cycle.
            val alpha = if (p > 0.85) (1 - p) / 0.15 else 1.0
            // A random start angle plus a spin of 180–540° per second. Key 9 picks the spin
            // direction.
            val rot = 360.0 * rnd(seed, i, r, 7) + (180 + 360.0 * rnd(seed, i, r, 8)) * a *
                if (rnd(seed, i, r, 9) < 0.5) -1.0 else 1.0
            out += Particle(x + drift * sin(fr * TAU * a + ph), y,
                size = (0.008 + 0.008 * rnd(seed, i, r, 6)) * ref, rotationDeg = rot, alpha = alpha,
                color = CONFETTI[(rnd(seed, i, r, 10) * CONFETTI.size).toInt().coerceAtMost(CONFETTI.size - 1)],
                shape = "rect")
          }
          "snow" -> {
            val x = rnd(seed, i, r, 1) * w
            // This speed is a fraction of the frame height per second and is scaled by h below. At
            // 0.1 over a 7 s life a flake travels 0.7 h, from -0.05 h to 0.65 h, so slow flakes
            // usually fade out inside the frame.
            val y0 = (0.07 + 0.08 * rnd(seed, i, r, 2))
            val drift = w * (0.015 + 0.02 * rnd(seed, i, r, 3))
            val fr = 0.25 + 0.35 * rnd(seed, i, r, 4)
            val ph = rnd(seed, i, r, 5) * TAU
            val y = -h * 0.05 + y0 * h * a
            if (y > h + h * 0.03) continue
            // A per-flake base opacity of 0.55–0.95, faded over the last 10% of the cycle.
            val alpha = (0.55 + 0.4 * rnd(seed, i, r, 7)) * (if (p > 0.9) (1 - p) / 0.1 else 1.0)
            out += Particle(x + drift * sin(fr * TAU * a + ph), y,
                size = (0.003 + 0.006 * rnd(seed, i, r, 6)) * ref, rotationDeg = 0.0, alpha = alpha,
                color = 0xFFFFFF, shape = "circle")
          }
          "rain" -> {
            val x = rnd(seed, i, r, 1) * w
            // The fall speed is 1.5–2.2 frame heights per second. Over the 0.9 s life that is
            // 1.35–1.98 h, so the skip below hides each drop once it has passed the bottom.
            val vy = (1.5 + 0.7 * rnd(seed, i, r, 2)) * h // gravity
            val y = -h * 0.1 + vy * a
            if (y > h + h * 0.05) continue
            // The horizontal speed is −12% of the fall speed, so every drop drifts left as it
            // falls.
            val tilt = vy * -0.12
            out += Particle(x + tilt * a, y, size = 0.0, rotationDeg = -8.0,
                alpha = 0.35 + 0.3 * rnd(seed, i, r, 3), color = 0xCFE8FF, shape = "box",
                w = maxOf(1.0, 0.0015 * ref), h = (0.03 + 0.03 * rnd(seed, i, r, 4)) * ref)
          }
          "petals" -> {
            // The three pink tones are indexed with floor(rnd × 3).
            val petalColors = intArrayOf(0xFFB7D5, 0xFFC9E0, 0xFF9EC6)
            val x = rnd(seed, i, r, 1) * w
            val vy = (0.06 + 0.07 * rnd(seed, i, r, 2)) * h
            val amp = w * (0.03 + 0.04 * rnd(seed, i, r, 3))
            val fr = 0.2 + 0.3 * rnd(seed, i, r, 4)
            val ph = rnd(seed, i, r, 5) * TAU
            // Petals start 6% above the top and fall at 6–13% of the height per second while
            // swaying sideways.
            val y = -h * 0.06 + vy * a
            if (y > h + h * 0.05) continue
            out += Particle(x + amp * sin(fr * TAU * a + ph), y,
                size = (0.008 + 0.01 * rnd(seed, i, r, 6)) * ref,
                rotationDeg = 90.0 * a + rnd(seed, i, r, 7) * 360,
                alpha = (0.7 + 0.3 * rnd(seed, i, r, 8)) *
                    (if (p > 0.9) (1 - p) / 0.1 else 1.0),
                color = petalColors[floor(rnd(seed, i, r, 9) * petalColors.size).toInt()], shape = "heart")
          }
          "leaves" -> {
            val leafColors = intArrayOf(0xD9822B, 0xC1440E, 0xE6B422, 0x8B5A2B)
            val x = rnd(seed, i, r, 1) * w
            val vy = (0.07 + 0.08 * rnd(seed, i, r, 2)) * h
            val amp = w * (0.04 + 0.05 * rnd(seed, i, r, 3))
            val fr = 0.15 + 0.25 * rnd(seed, i, r, 4)
            val ph = rnd(seed, i, r, 5) * TAU
            // Leaves fall at 7–15% of the height per second. The spin direction comes from key 8
            // at up to 140° per second.
            val y = -h * 0.06 + vy * a
            if (y > h + h * 0.05) continue
            out += Particle(x + amp * sin(fr * TAU * a + ph), y,
                size = (0.01 + 0.012 * rnd(seed, i, r, 6)) * ref,
                rotationDeg = rnd(seed, i, r, 7) * 360 + 140 * a *
                    (if (rnd(seed, i, r, 8) < 0.5) -1 else 1),
                alpha = (0.8 + 0.2 * rnd(seed, i, r, 9)) *
                    (if (p > 0.9) (1 - p) / 0.1 else 1.0),
                color = leafColors[floor(rnd(seed, i, r, 10) * leafColors.size).toInt()], shape = "rect")
          }
          "hearts" -> {
            // The x position is kept within the middle 80% of the width so the sway stays mostly
            // on screen.
            val x = (0.1 + 0.8 * rnd(seed, i, r, 1)) * w
            val vy = (0.1 + 0.1 * rnd(seed, i, r, 2)) * h
            val amp = w * (0.02 + 0.03 * rnd(seed, i, r, 3))
            val fr = 0.4 + 0.5 * rnd(seed, i, r, 4)
            val ph = rnd(seed, i, r, 5) * TAU
            // Hearts start 5% below the bottom edge and rise. They are dropped once they pass 5%
            // above the top.
            val y = h + h * 0.05 - vy * a
            if (y < -h * 0.05) continue
            // Fades in over the first 10% of life, holds, then fades out over the last 20%.
            val alpha = if (p < 0.1) p / 0.1 else if (p > 0.8) (1 - p) / 0.2 else 1.0
            out += Particle(x + amp * sin(fr * TAU * a + ph), y,
                size = (0.012 + 0.02 * rnd(seed, i, r, 6)) * ref,
                rotationDeg = 40.0 * (rnd(seed, i, r, 7) - 0.5), alpha = alpha,
                color = HEARTS[(rnd(seed, i, r, 8) * HEARTS.size).toInt().coerceAtMost(HEARTS.size - 1)],
                shape = "heart")
          }
          "stars" -> {
            // Twinkling points in the upper 85% of the frame; intensity → count.
            val x = rnd(seed, i, r, 1) * w
            val y = rnd(seed, i, r, 2) * h * 0.85
            // sin(π p) is 0 at the start and end of each cycle and 1 at mid-life, so each star
            // brightens and dims once per cycle.
            val twinkle = sin(PI * p)
            out += Particle(x, y, size = (0.0015 + 0.003 * rnd(seed, i, r, 3)) * ref,
                rotationDeg = 0.0, alpha = twinkle * (0.5 + 0.5 * rnd(seed, i, r, 4)),
                color = 0xFFFFFF, shape = "circle")
          }
          "sparkles" -> {
            val x = rnd(seed, i, r, 1) * w
            val y = rnd(seed, i, r, 2) * h
            // The size swells from 60% to 100% at mid-life while the alpha follows the same sine.
            val sz = (0.006 + 0.012 * rnd(seed, i, r, 3)) * ref * (0.6 + 0.4 * sin(PI * p))
            out += Particle(x, y, size = sz, rotationDeg = rnd(seed, i, r, 4) * 90 + 45 * p,
                alpha = sin(PI * p),
                color = SPARKS[(rnd(seed, i, r, 5) * SPARKS.size).toInt().coerceAtMost(SPARKS.size - 1)],
                shape = "star")
          }
          "money" -> {
            val x = rnd(seed, i, r, 1) * w
            val vy = (0.14 + 0.1 * rnd(seed, i, r, 2)) * h
            val amp = w * (0.03 + 0.04 * rnd(seed, i, r, 3))
            val fr = 0.4 + 0.5 * rnd(seed, i, r, 4)
            val ph = rnd(seed, i, r, 5) * TAU
            // Bills start 8% above the top at 14–24% of the height per second. The tilt follows
            // the same sine as the sideways sway.
            val y = -h * 0.08 + vy * a
            if (y > h + h * 0.08) continue
            out += Particle(x + amp * sin(fr * TAU * a + ph), y,
                size = (0.02 + 0.015 * rnd(seed, i, r, 6)) * ref,
                rotationDeg = 60.0 * (rnd(seed, i, r, 7) - 0.5) + 25 * sin(fr * TAU * a + ph),
                alpha = if (p > 0.9) (1 - p) / 0.1 else 1.0,
                color = MONEY[floor(rnd(seed, i, r, 8) * MONEY.size).toInt()], shape = "rect")
          }
          "bubbles" -> {
            val x = rnd(seed, i, r, 1) * w
            val vy = (0.08 + 0.1 * rnd(seed, i, r, 2)) * h
            val amp = w * (0.01 + 0.03 * rnd(seed, i, r, 3))
            val fr = 0.3 + 0.5 * rnd(seed, i, r, 4)
            val ph = rnd(seed, i, r, 5) * TAU
            // Bubbles rise from 4% below the bottom and fade over the last 15% of life.
            val y = h + h * 0.04 - vy * a
            if (y < -h * 0.05) continue
            out += Particle(x + amp * sin(fr * TAU * a + ph), y,
                size = (0.008 + 0.022 * rnd(seed, i, r, 6)) * ref, rotationDeg = 0.0,
                alpha = (0.35 + 0.35 * rnd(seed, i, r, 7)) *
                    (if (p > 0.85) (1 - p) / 0.15 else 1.0),
                color = 0xCFE8FF, shape = "ring")
          }
          "fireflies" -> {
            // A per-firefly blink rate of 0.6–1.4 Hz, remapped from the sine's −1..1 to 0..1.
            val blink = sin((0.6 + 0.8 * rnd(seed, i, r, 1)) * TAU * a + rnd(seed, i, r, 2) * TAU) * 0.5 + 0.5
            val x = rnd(seed, i, r, 3) * w + w * 0.05 * sin(0.15 * TAU * a + rnd(seed, i, r, 4) * TAU)
            // Each firefly wanders slowly around a fixed random point: ±5% of the width and ±4% of
            // the height.
            val y = rnd(seed, i, r, 5) * h + 0.04 * h * cos(a * (0.12 * TAU) + rnd(seed, i, r, 6) * TAU)
            out += Particle(x, y, size = (0.006 + 0.008 * rnd(seed, i, r, 7)) * ref, rotationDeg = 0.0,
                alpha = blink * 0.9 * sin(PI * p), color = 0xD8FF7A, shape = "glow")
          }
          "bokeh" -> {
            val bokehColors = intArrayOf(0xFFD27A, 0xFF9EC6, 0x9AD8FF, 0xC9FFB0)
            val breath = sin(PI * p)
            val x = rnd(seed, i, r, 1) * w + w * 0.03 * sin(a * (0.1 * TAU) + rnd(seed, i, r, 2) * TAU)
            // Orbs sit between 10% and 100% of the height and rise by 5% of the height over their
            // life.
            val y = (0.1 + 0.9 * rnd(seed, i, r, 3)) * h - h * 0.05 * p
            out += Particle(x, y,
                size = (0.04 + 0.08 * rnd(seed, i, r, 4)) * ref, rotationDeg = 0.0,
                alpha = 0.28 * breath, color = bokehColors[floor(rnd(seed, i, r, 5) * bokehColors.size).toInt()],
                shape = "glow")
          }
          "dust" -> {
            val x = rnd(seed, i, r, 1) * w
            val y = rnd(seed, i, r, 2) * h
            val dx = (rnd(seed, i, r, 3) - 0.5) * 0.08 * w
            // Subtracting 0.3 instead of 0.5 biases the vertical drift. It ranges from −0.3 to
            // +0.7 of 6% of the height, so most motes sink.
            val dy = (rnd(seed, i, r, 4) - 0.3) * 0.06 * h
            // The blink stays between 0.25 and 0.6 and is then shaped by the life envelope.
            val blink = 0.25 + 0.35 * (0.5 + 0.5 * sin((0.3 + 0.4 * rnd(seed, i, r, 5)) * TAU * a + rnd(seed, i, r, 6) * TAU))
            out += Particle(x + dx * p, y + dy * p, size = (0.0015 + 0.003 * rnd(seed, i, r, 7)) * ref,
                rotationDeg = 0.0, alpha = blink * sin(PI * p), color = 0xFFF6D5, shape = "circle")
          }
          "embers" -> {
            // Embers start within the middle 60% of the width.
            val x = (0.2 + 0.6 * rnd(seed, i, r, 1)) * w
            val vy = (0.12 + 0.18 * rnd(seed, i, r, 2)) * h // rises
            val amp = w * (0.02 + 0.04 * rnd(seed, i, r, 3))
            val fr = 0.8 + 1.2 * rnd(seed, i, r, 4)
            val ph = rnd(seed, i, r, 5) * TAU
            val y = h + h * 0.02 - vy * a
            if (y < -h * 0.05) continue
            // A random sideways drift grows with p on top of the sway. The size shrinks to 40% by
            // the end of life.
            out += Particle(x + amp * sin(fr * TAU * a + ph) + (rnd(seed, i, r, 8) - 0.5) * 0.1 * w * p, y,
                size = (0.003 + 0.005 * rnd(seed, i, r, 6)) * ref * (1 - 0.6 * p), rotationDeg = 0.0,
                alpha = if (p < 0.1) p / 0.1 else 1 - p,
                color = EMBERS[floor(rnd(seed, i, r, 7) * EMBERS.size).toInt()], shape = "glow")
          }
          "balloons" -> {
            val x = (0.05 + 0.9 * rnd(seed, i, r, 1)) * w
            val vy = (0.06 + 0.06 * rnd(seed, i, r, 2)) * h // slow rise
            val amp = w * (0.015 + 0.02 * rnd(seed, i, r, 3))
            val fr = 0.2 + 0.25 * rnd(seed, i, r, 4)
            val ph = rnd(seed, i, r, 5) * TAU
            // Balloons start 8% below the bottom and stay until 12% above the top, which leaves
            // room for their large radius.
            val y = h + h * 0.08 - vy * a
            if (y < -h * 0.12) continue
            out += Particle(x + amp * sin(fr * TAU * a + ph), y,
                size = (0.03 + 0.025 * rnd(seed, i, r, 6)) * ref, rotationDeg = 8 * sin(fr * TAU * a + ph),
                alpha = if (p > 0.92) (1 - p) / 0.08 else 0.95,
                color = BALLOONS[floor(rnd(seed, i, r, 7) * BALLOONS.size).toInt()], shape = "circle")
          }
          "fireworks" -> {
            // 7 burst slots, each on its own phase; particles of a slot share its center and color.
            val idx = i % 7
            // All particles of a slot share this clock and the fwRnd keys built from c, so they
            // burst from one center in one color. Direction, speed, size and twinkle come from
            // each particle's own rnd keys in burst cycle c, so they hold for the whole burst.
            val tt = tSec + hash01(seed, idx + 1000, 0) * life
            // Cycle and age come from the slot's shared clock, not the per-particle one, so a
            // whole burst restarts together.
            val c = floor(tt / life).toInt()
            val a2 = tt - c * life
            val p2 = a2 / life
            // The last 20% of each burst cycle is dark, which leaves a gap before the slot fires
            // again.
            if (p2 > 0.8) continue
            // The center and peak height are keyed by the slot and burst cycle, so all particles
            // of one burst share them.
            val cx = (0.15 + 0.7 * fwRnd(seed, idx, c * 16, 1)) * w
            val ty = (0.12 + 0.4 * fwRnd(seed, idx, c * 16, 2)) * h
            val ang = TAU * rnd(seed, i, c * 16, 1)
            // The radius grows with time but is damped by up to 35% as the burst ages. The
            // per-particle keys use c × 16, not r, so a particle keeps its direction and speed for
            // the whole burst.
            val rad = (0.12 + 0.16 * rnd(seed, i, c * 16, 2)) * ref * a2 * (1 - p2 * 0.35)
            val x = cx + rad * cos(ang)
            // The quadratic term pulls sparks down faster over time.
            val y = ty + rad * sin(ang) + 0.06 * h * a2 * a2 // gravity
            val sz = (0.003 + 0.004 * rnd(seed, i, c * 16, 3)) * ref * (1 - p2 * 0.5)
            // Falls linearly from 1 to 0 as p2 goes from 0 to 0.8. For example, with a 2.2 s life,
            // a2 = 1.1 gives p2 = 0.5 and an envelope of 0.375.
            val lifeEnv = maxOf(0.0, 1 - p2 / 0.8)
            // About 20% of the particles twinkle.
            val twinkle = if (rnd(seed, i, c * 16, 4) < 0.2) 0.4 + 0.6 * abs(sin(6 * TAU * a2)) else 1.0
            val alpha = lifeEnv * twinkle
            out += Particle(x, y, size = sz, rotationDeg = 0.0, alpha = alpha,
                color = FIREWORK_COLORS[floor(fwRnd(seed, idx, c * 16, 3) * FIREWORK_COLORS.size).toInt()],
                shape = "circle")
          }
          "matrix" -> {
            val cols = 24 // fixed column grid across the frame width
            val col = floor(rnd(seed, i, r, 1) * cols).toInt()
            // Glyphs snap to column centers. On a 960 px wide bitmap the columns are 40 px apart,
            // at x = 20, 60, 100 and so on.
            val x = (col + 0.5) * (w / cols)
            val vy = (0.25 + 0.3 * rnd(seed, i, r, 2)) * h // fall speed
            val y = -h * 0.05 + vy * a
            if (y > h + h * 0.05) continue
            // One glyph in four is drawn as a near-white head at 0.95 alpha. The rest are green at
            // 0.45–0.75.
            val lead = rnd(seed, i, r, 3) < 0.25 // occasional bright head
            val alpha = (if (lead) 0.95 else 0.45 + 0.3 * rnd(seed, i, r, 4)) *
                (if (p > 0.85) (1 - p) / 0.15 else 1.0)
            // The key advances 6 times per second of age, so each falling glyph changes character
            // about every 167 ms.
            val ci = floor(hash01(seed, i, r + 40 + floor(a * 6).toInt()) * MATRIX_CHARS.size).toInt()
            out += Particle(x, y, size = 0.026 * ref, rotationDeg = 0.0, alpha = alpha,
                color = if (lead) 0xDFFFE6 else 0x3ED598, shape = "text",
                text = MATRIX_CHARS[ci])
          }
          "shootingstars" -> {
            // Nothing is drawn in the remaining 65% of each cycle, which spaces the streaks out.
            if (p <= 0.35) {
              val tt = p / 0.35 // only the first 35% of the cycle draws a streak
              val sx = (-0.1 + 0.9 * rnd(seed, i, r, 1)) * w
              val sy = (0.05 + 0.4 * rnd(seed, i, r, 2)) * h
              val len = (0.12 + 0.1 * rnd(seed, i, r, 3)) * ref
              // The head moves 0.9 w right and 0.45 h down across the streak.
              val cx = sx + w * 0.9 * tt
              val cy = sy + h * 0.45 * tt
              // The streak angle matches the direction of travel. For 960x540 it is atan2(243,
              // 864), about 15.7°.
              val ang = atan2(h * 0.45, w * 0.9) * 180 / PI
              val fade = sin(tt * PI) // fades in and out over the streak
              // Trail behind the head.
              out += Particle(cx - cos(ang * PI / 180) * len / 2, cy - sin(ang * PI / 180) * len / 2,
                  0.0, ang, 0.7 * fade, 0xFFF6D5, "box", len, maxOf(1.0, 0.003 * ref))
              // Glowing head.
              out += Particle(cx, cy, 0.02 * ref, 0.0, fade, 0xFFFFFF, "glow")
            }
          }
          "lightning" -> {
            // 4 bolts on staggered cycles; each of the 7 segments of a bolt is one particle and is
            // lit only during the short flash at the start of the cycle.
            val idx = i % 4
            val segs = 7
            // Lightning always has 28 particles, so i / 4 runs 0..6 and every bolt gets exactly
            // one particle per segment.
            val seg = (i / 4) % segs
            // The clock offset is per bolt, so the 7 segments of a bolt flash together.
            val tt = tSec + hash01(seed, idx + 2000, 0) * life
            val c = floor(tt / life).toInt()
            val a2 = tt - c * life
            val flashDur = 0.12 + 0.1 * ltRnd(seed, idx, c * 16, 1) // 120–220 ms flash
            // Outside its flash a bolt draws nothing, so each bolt is dark for most of its 2.4 s
            // cycle.
            if (a2 > flashDur) continue
            val x0 = (0.2 + 0.6 * ltRnd(seed, idx, c * 16, 2)) * w
            val segH = (0.09 + 0.05 * ltRnd(seed, idx, c * 16, 3)) * h
            // Each segment end is offset in x by its own key → zigzag per bolt and cycle.
            val dx = (ltRnd(seed, idx, c * 16, seg + 4) - 0.5) * 0.18 * w
            // The bottom of segment seg uses key seg + 5, which is also the top key (seg + 1) + 4
            // of the next segment. The zigzag is therefore continuous.
            val dxn = (ltRnd(seed, idx, c * 16, seg + 5) - 0.5) * 0.18 * w
            val ax = x0 + dx
            // Segments stack from the top edge downward, each segH tall.
            val ay = seg * segH
            val bx = x0 + dxn
            val by = (seg + 1) * segH
            // Fades linearly from 1 to 0 over the flash.
            val fade = 1 - a2 / flashDur
            val len = sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay))
            val ang = atan2(by - ay, bx - ax) * 180 / PI
            // The box is centered on the segment's midpoint and rotated to its direction, with its
            // length equal to the segment length. The alpha reuses key 2, the same value that
            // placed x0.
            out += Particle((ax + bx) / 2, (ay + by) / 2, 0.0, ang,
                fade * (0.7 + 0.3 * ltRnd(seed, idx, c * 16, 2)), 0xDCECFF, "box",
                len, maxOf(1.5, 0.004 * ref))
            // Only segment 0 adds the 18% frame fill, so each bolt brightens the frame once rather
            // than 7 times.
            if (seg == 0) // frame-wide flash once per bolt
              out += Particle(0.0, 0.0, 0.0, 0.0, fade * 0.18, 0xCFE8FF, "fill")
          }
        }
      }
      // The list may be shorter than n, since particles that are off screen or between flashes are
      // skipped.
      return out
    }

    // ===== Light / fog / overlay effects =====

    private fun vignette(alpha: Double, w: Double, h: Double) =
        Particle(w / 2, h / 2, maxOf(w, h) * 0.78, 0.0, alpha, 0x000000, "vignette")

    /**
     * Converts time into a frame index at the given rate. For example, 1.03 s at 24 fps gives
     * frame 24. Keys built from it change at that rate regardless of the video's real frame rate.
     */
    private fun frameOf(tSec: Double, fps: Int = 24) = floor(tSec * fps).toInt()

    /** Old film: sepia tint, flicker, vignette, grain, vertical scratches and dark blotches. */
    private fun oldFilm(intensity: Double, seed: Int, tSec: Double, w: Double, h: Double, unit: Double): List<Particle> {
      // Layers are drawn in list order: sepia tint, flicker, vignette, grain, scratches, then
      // blotches.
      val out = ArrayList<Particle>()
      val frame = frameOf(tSec)
      val k = intensity.coerceIn(0.3, 2.5)
      out += Particle(0.0, 0.0, 0.0, 0.0, 0.22, 0x8A5A2B, "fill")
      // A darkening between 0.04 and 0.04 + 0.1 k that changes every 24 fps frame.
      val flicker = 0.1 * k * hash01(seed, frame, 1) + 0.04
      out += Particle(0.0, 0.0, 0.0, 0.0, flicker, 0x000000, "fill")
      out += vignette(0.5, w, h)
      // At k = 1 there are 90 grains. Their keys derive from the frame index, so they jump to new
      // spots each 24 fps frame.
      val grains = (90 * k).roundToInt()
      for (g in 0 until grains) {
        val key = frame * 4
        val x = hash01(seed, g, key + 2) * w
        val y = hash01(seed, g, key + 3) * h
        val size = (hash01(seed, g, key + 4) * 0.0018 + 0.0012) * unit
        val alpha = hash01(seed, g, key + 5) * 0.22 + 0.18
        val color = if (hash01(seed, g, key + 6) < 0.5) 0xFFFFFF else 0x000000
        out += Particle(x, y, size, 0.0, alpha, color, "circle")
      }
      // Three scratch slots, each re-decided every 0.3 s. The 0.37 s offsets stagger them so they
      // do not all change at once.
      for (s in 0 until 3) {
        val slot = floor((tSec + s * 0.37) / 0.3).toInt()
        // A scratch shows with chance 0.3 k in each slot, which is 30% at k = 1.
        if (hash01(seed, s + 1000, slot) > 0.3 * k) continue
        // A fixed x for the slot plus a per-frame jitter of up to ±0.2% of the width.
        val x = hash01(seed, s + 2000, slot) * w + (hash01(seed, s + 3000, frame) - 0.5) * 0.004 * w
        val alpha = hash01(seed, s + 4000, slot) * 0.35 + 0.25
        val color = if (hash01(seed, s + 5000, slot) < 0.6) 0xFFFFFF else 0x000000
        // A full-height line centered vertically, at least 1 px wide.
        out += Particle(x, h / 2, 0.0, 0.0, alpha, color, "box", maxOf(1.0, unit * 0.0015), h)
      }
      for (b in 0 until 4) {
        // All four blotches share one 0.12 s slot, and each appears with chance 0.25 k.
        val slot = floor(tSec / 0.12).toInt()
        if (hash01(seed, b + 6000, slot) > k * 0.25) continue
        val x = hash01(seed, b + 7000, slot) * w
        val y = hash01(seed, b + 8000, slot) * h
        val size = (hash01(seed, b + 9000, slot) * 0.006 + 0.003) * unit
        out += Particle(x, y, size, 0.0, 0.5, 0x111111, "circle")
      }
      return out
    }

    /** VHS: scanlines, tint, rolling tape bands, magenta/cyan tears and noise streaks. */
    private fun vhs(intensity: Double, seed: Int, tSec: Double, w: Double, h: Double, unit: Double): List<Particle> {
      // Layers are drawn in list order: scanlines, cyan tint, rolling bands, tears, then noise
      // streaks.
      val out = ArrayList<Particle>()
      val frame = frameOf(tSec, 30)
      val k = intensity.coerceIn(0.3, 2.5)
      // Scanlines are spaced at least 3 px apart in the bitmap.
      out += Particle(0.0, 0.0, maxOf(3.0, (0.0025 * unit).roundToInt().toDouble()), 0.0, 0.13, 0x000000, "scanlines")
      out += Particle(0.0, 0.0, 0.0, 0.0, 0.06, 0x2BE0FF, "fill")
      for (b in 0 until 2) {
        val d = b.toDouble()
        // Band 0 rolls at 0.12 and band 1 at 0.2 frame heights per second, half a cycle apart. The
        // value wraps every 1.2 h and is shifted by −0.1 h, so bands travel from just above the
        // top to just below the bottom.
        val y = ((0.08 * d + 0.12) * tSec + d * 0.5) % 1.2 * h - 0.1 * h
        out += Particle(w / 2, y, 0.0, 0.0, 0.08, 0xFFFFFF, "box", w, h * 0.05)
      }
      val slot = floor(tSec / 0.08).toInt()
      // Every 80 ms there is a chance of 0.22 k that three tears appear together.
      val tears = if (hash01(seed, 100, slot) < 0.22 * k) 3 else 0
      for (t in 0 until tears) {
        val y = hash01(seed, t + 200, slot) * h
        val th = (hash01(seed, t + 300, slot) * 0.04 + 0.01) * h
        val shift = (hash01(seed, t + 400, slot) - 0.5) * 0.08 * w
        // A magenta copy and a cyan copy are shifted in opposite directions and slightly offset
        // vertically.
        out += Particle(w / 2 + shift, y, 0.0, 0.0, 0.35, 0xFF2BD6, "box", w, th)
        out += Particle(w / 2 - shift, y + 0.4 * th, 0.0, 0.0, 0.35, 0x2BE0FF, "box", w, th)
      }
      val noise = (40 * k).roundToInt()
      for (n in 0 until noise) {
        // Noise streaks move to new spots each 30 fps frame.
        val key = frame * 3
        out += Particle(hash01(seed, n, key + 1) * w, hash01(seed, n, key + 2) * h, 0.0, 0.0, 0.2, 0xFFFFFF,
            "box", (hash01(seed, n, key + 3) * 0.03 + 0.01) * w, maxOf(1.0, 0.0012 * unit))
      }
      return out
    }

    /** 3-2-1 countdown: crosshair, sweeping clock slice, rings and the current number. */
    private fun countdown(tSec: Double, w: Double, h: Double, unit: Double): List<Particle> {
      // The countdown lasts exactly 3 s. After that it draws nothing.
      if (tSec >= 3.0) return emptyList()
      val remaining = 3.0 - tSec
      // At tSec 0.4, remaining is 2.6, so the number is 3 and progress is 0.4, giving a 144°
      // slice. At whole seconds remaining has no fraction and progress is 1, a full circle.
      val number = ceil(remaining).toInt()
      val progress = 1 - (remaining - floor(remaining))
      val radius = unit * 0.3
      val out = ArrayList<Particle>()
      // A dark backdrop at 60% behind the crosshair, slice, rings and number.
      out += Particle(0.0, 0.0, 0.0, 0.0, 0.6, 0x0A0A0A, "fill")
      val cx = w / 2
      val cy = h / 2
      val line = 0.002 * unit
      out += Particle(cx, cy, 0.0, 0.0, 0.35, 0xFFFFFF, "box", w, maxOf(1.0, line))
      out += Particle(cx, cy, 0.0, 0.0, 0.35, 0xFFFFFF, "box", maxOf(1.0, line), h)
      // The −90° rotation moves the arc's 0° from 3 o'clock to 12 o'clock.
      out += Particle(cx, cy, radius, -90.0, 0.35, 0xFFFFFF, "arc", sweep = 360 * progress)
      out += Particle(cx, cy, radius, 0.0, 0.9, 0xFFFFFF, "ring")
      out += Particle(cx, cy, radius * 0.82, 0.0, 0.6, 0xFFFFFF, "ring")
      out += Particle(cx, cy, radius * 0.9, 0.0, 1.0, 0xFFFFFF, "text", text = number.toString())
      return out
    }

    /** 0→1 ease-out (quadratic), clamped to [0,1]. */
    private fun ease01(p: Double): Double {
      // The clamp makes inputs outside 0..1 give 0 or 1. Halfway, 0.5 gives 0.75.
      val c = p.coerceIn(0.0, 1.0)
      return 1 - (1 - c) * (1 - c)
    }

    /** White flash rising and falling over the first 0.5 s. */
    private fun flash(intensity: Double, tSec: Double): List<Particle> {
      // The envelope peaks at 0.15 s, 30% of the 0.5 s window. At intensity 1 the peak is 1.2,
      // capped to 1, so the flash reaches full white.
      val alpha = minOf(1.0, envelope(tSec / 0.5, 0.3) * 1.2 * minOf(1.5, intensity))
      // Before 0 s and from 0.5 s on the envelope is 0, so no fill is emitted.
      if (alpha <= 0.0) return emptyList()
      return listOf(Particle(0.0, 0.0, 0.0, 0.0, alpha, 0xFFFFFF, "fill"))
    }

    /** Explosion over 0.9 s: flash, fireball, debris and smoke puffs from the center. */
    private fun explosion(intensity: Double, seed: Int, tSec: Double, w: Double, h: Double, unit: Double): List<Particle> {
      // p runs 0..1 over 0.9 s. At the exact endpoints and outside them nothing is drawn.
      val p = tSec / 0.9
      if (p <= 0.0 || p >= 1.0) return emptyList()
      val k = intensity.coerceIn(0.3, 2.5)
      val cx = w / 2
      val cy = h / 2
      val out = ArrayList<Particle>()
      // The initial flash fades out over the first 15%, about 0.135 s.
      val flashA = if (p < 0.15) 1 - p / 0.15 else 0.0
      if (flashA > 0.0) out += Particle(0.0, 0.0, 0.0, 0.0, flashA * 0.9, 0xFFF1C0, "fill")
      // The fireball radius eases from 0.15 to 0.9 of the shorter side.
      val fireR = (ease01(p) * 0.75 + 0.15) * unit
      val fade = 1 - p
      // The core is yellow for the first 30% and orange after that.
      val core = if (p < 0.3) 0xFFD27A else 0xFF6A1A
      out += Particle(cx, cy, fireR, 0.0, fade * 0.85, core, "glow")
      out += Particle(cx, cy, fireR * 0.55, 0.0, fade * 0.9, 0xFFF6D0, "glow")
      val debris = (70 * k).roundToInt()
      val debrisColors = intArrayOf(0xFF8C42, 0xFFD54A, 0x3A2A1A, 0xFF4D2E)
      for (d in 0 until debris) {
        val ang = hash01(seed, d, 1) * TAU
        // Debris flies outward linearly in time. The quadratic term below adds a fall.
        val dist = (hash01(seed, d, 2) * 0.9 + 0.6) * unit * tSec
        val x = cx + cos(ang) * dist
        val y = cy + sin(ang) * dist + 0.6 * unit * tSec * tSec
        val size = (hash01(seed, d, 3) * 0.008 + 0.004) * unit
        val rot = hash01(seed, d, 4) * 360 + 720 * tSec
        // Debris is fully transparent from p ≈ 0.91 on.
        val alpha = maxOf(0.0, 1 - 1.1 * p)
        val color = debrisColors[floor(hash01(seed, d, 5) * debrisColors.size).toInt()]
        out += Particle(x, y, size, rot, alpha, color, "rect")
      }
      val puffs = (24 * k).roundToInt()
      for (s in 0 until puffs) {
        // k is at most 2.5, so there are at most 175 debris pieces. The offset of 500 keeps the
        // puff keys apart from the debris indices.
        val j = s + 500
        val ang = hash01(seed, j, 1) * TAU
        val dist = (ease01(p) * 0.6 + 0.25) * unit * (hash01(seed, j, 2) * 0.4 + 0.8)
        val x = cx + cos(ang) * dist
        // Vertical spread is flattened to 70%, so the smoke ring is wider than it is tall.
        val y = cy + sin(ang) * dist * 0.7
        val size = (0.08 * p + 0.06) * unit * (hash01(seed, j, 3) * 0.6 + 0.6)
        // Puffs fade in over the first 10%.
        val fadeIn = if (p > 0.1) 1.0 else p / 0.1
        out += Particle(x, y, size, 0.0, 0.35 * fade * fadeIn, 0x3A3A3A, "circle")
      }
      return out
    }

    /** Smoke puffs rising from the lower part of the frame over 1.2 s. */
    private fun smoke(intensity: Double, seed: Int, tSec: Double, w: Double, h: Double, unit: Double): List<Particle> {
      val p = tSec / 1.2
      if (p <= 0.0 || p >= 1.0) return emptyList()
      val k = intensity.coerceIn(0.3, 2.5)
      val out = ArrayList<Particle>()
      val count = (60 * k).roundToInt()
      for (i in 0 until count) {
        val x0 = (hash01(seed, i, 1) * 0.6 + 0.2) * w
        val rise = (hash01(seed, i, 2) * 0.35 + 0.35) * h
        val drift = (hash01(seed, i, 3) - 0.5) * 0.3 * w
        // Each puff starts up to 0.3 s late.
        val delay = hash01(seed, i, 4) * 0.25 * 1.2
        val age = maxOf(0.0, tSec - delay)
        if (age <= 0.0) continue
        // Age is normalized to the time left after the delay, so every puff reaches lp = 1 exactly
        // at 1.2 s.
        val lp = age / (1.2 - delay)
        out += Particle(x0 + drift * age, h + h * 0.05 - rise * age,
            (0.12 * lp + 0.05) * unit * (hash01(seed, i, 5) * 0.6 + 0.7), 0.0,
            envelope(lp, 0.25) * 0.5, if (hash01(seed, i, 6) < 0.5) 0x9A9A9A else 0xCFCFCF, "circle")
      }
      return out
    }

    /** Glitch cut over 0.6 s: scanlines, shifted magenta/cyan slices and white flashes. */
    private fun glitchCut(intensity: Double, seed: Int, tSec: Double, w: Double, h: Double, unit: Double): List<Particle> {
      val p = tSec / 0.6
      if (p <= 0.0 || p >= 1.0) return emptyList()
      val k = intensity.coerceIn(0.3, 2.5)
      val frame = frameOf(tSec, 30)
      val out = ArrayList<Particle>()
      // Peaks at 45% of the run, 0.27 s, and is 0 at both ends.
      val env = envelope(p, 0.45)
      out += Particle(0.0, 0.0, maxOf(3.0, (0.003 * unit).roundToInt().toDouble()), 0.0, env * 0.2, 0x000000, "scanlines")
      // The slice count follows the envelope. At k = 1 and the peak there are 10 slice pairs, and
      // near the ends there are none.
      val slices = (10 * k * env).roundToInt()
      for (s in 0 until slices) {
        val y = hash01(seed, s + 100, frame) * h
        val sh = (hash01(seed, s + 200, frame) * 0.06 + 0.01) * h
        val shift = (hash01(seed, s + 300, frame) - 0.5) * 0.2 * w * env
        out += Particle(w / 2 + shift, y, 0.0, 0.0, env * 0.5, 0xFF2BD6, "box", w, sh)
        out += Particle(w / 2 - shift, y + sh * 0.5, 0.0, 0.0, env * 0.5, 0x2BE0FF, "box", w, sh)
      }
      // A white flash with chance 0.35 × env per 30 fps frame.
      if (hash01(seed, 7, frame) < 0.35 * env) {
        out += Particle(0.0, 0.0, 0.0, 0.0, env * 0.6, 0xFFFFFF, "fill")
      }
      return out
    }

    /** Fog: large soft glows drifting to the right and wrapping around. */
    private fun fog(intensity: Double, seed: Int, tSec: Double, w: Double, h: Double, unit: Double): List<Particle> {
      val k = intensity.coerceIn(0.3, 2.5)
      val out = ArrayList<Particle>()
      val count = (14 * k).roundToInt()
      for (i in 0 until count) {
        val speed = (hash01(seed, i, 1) * 0.02 + 0.015) * w
        val span = 1.4 * w
        // Positions wrap in a 1.4 w span shifted by −0.2 w, so glows leave past the right edge and
        // re-enter past the left. The outer + span and % span keep the remainder non-negative.
        val x = ((hash01(seed, i, 2) * span + speed * tSec) % span + span) % span - 0.2 * w
        // y lies between 0.3 h and 1.1 h, so the fog sits low in the frame with a slight bob.
        val y = (hash01(seed, i, 3) * 0.8 + 0.3) * h + 0.02 * h * sin(0.1 * PI * tSec + i)
        out += Particle(x, y, (hash01(seed, i, 4) * 0.3 + 0.25) * unit, 0.0,
            hash01(seed, i, 5) * 0.06 + 0.1, 0xDDE3EA, "glow")
      }
      return out
    }

    /** Light leak: warm tint plus four wandering warm glows. */
    private fun lightLeak(intensity: Double, seed: Int, tSec: Double, w: Double, h: Double, unit: Double): List<Particle> {
      // Intensity is capped at 2.0 here, lower than the 2.5 cap used by other effects.
      val k = intensity.coerceIn(0.3, 2.0)
      val colors = intArrayOf(0xFFB070, 0xFF6A3D, 0xFFE08A, 0xFF8FB0)
      val out = ArrayList<Particle>()
      out += Particle(0.0, 0.0, 0.0, 0.0, k * 0.05, 0xFF9A5C, "fill")
      for (i in 0 until 4) {
        // Each glow circles at 0.06–0.11 cycles per second. x spans −0.1 w to 1.1 w, and y uses a
        // slower 0.7 factor.
        val speed = hash01(seed, i, 1) * 0.05 + 0.06
        val ph = hash01(seed, i, 2) * TAU
        val ang = speed * TAU
        out += Particle((sin(ang * tSec + ph) * 0.6 + 0.5) * w,
            (cos(ang * 0.7 * tSec + ph) * 0.5 + 0.5) * h, (hash01(seed, i, 3) * 0.3 + 0.5) * unit, 0.0,
            (sin(0.4 * PI * tSec + i) * 0.1 + 0.18) * k, colors[i], "glow")
      }
      return out
    }

    /** Audio visualizer: 32 bars along the bottom edge driven by [levelAt]. */
    private fun visualizer(intensity: Double, seed: Int, tSec: Double, w: Double, h: Double,
                           levels: List<Double>?): List<Particle> {
      val t = maxOf(0.0, tSec)
      val level = levelAt(levels, t)
      val gain = minOf(2.0, maxOf(0.2, intensity))
      // Jitter is re-drawn every 80 ms.
      val step = t / 0.08
      val si = floor(step).toInt()
      val frac = step - si
      val bars = 32.0
      val slotW = w / bars
      val barW = slotW * 0.62
      val maxH = 0.28 * h * gain
      val out = ArrayList<Particle>(32)
      for (b in 0 until 32) {
        val c = b + 0.5
        // Blends this step's hash with the next one by the fraction of the step, so bar heights
        // glide instead of jumping.
        val jitter = hash01(seed, b, si) * (1 - frac) + hash01(seed, b, 1 + si) * frac
        // The sine arch makes the middle bars up to 1.0 and the edge bars about 0.55 of the
        // height. The result is at least 2 px.
        val bh = maxOf(2.0, maxH * level * (sin(PI * c / bars) * 0.45 + 0.55) * (jitter * 0.65 + 0.35))
        // Centered at h − bh/2, so every bar stands on the bottom edge. On 960x540 at gain 1,
        // slots are 30 px wide, bars 18.6 px, and the maximum height is 151.2 px.
        out += Particle(slotW * c, h - bh / 2, 0.0, 0.0, 0.85, VIS_COLORS[b % VIS_COLORS.size], "box", barW, bh)
      }
      return out
    }

    /** Light rays fanning from the top-right corner. */
    private fun rays(intensity: Double, seed: Int, tSec: Double, w: Double, h: Double, unit: Double): List<Particle> {
      val k = intensity.coerceIn(0.3, 2.0)
      val out = ArrayList<Particle>()
      // The rays originate just past the top-right corner.
      val ox = w * 1.02
      val oy = h * -0.02
      val len = maxOf(w, h) * 1.6
      for (i in 0 until 8) {
        val d = i.toDouble()
        // Angles span 200–260°, pointing left and down, with a ±3° sway per ray.
        val angDeg = 200 + d / 7 * 60 + sin(0.1 * PI * tSec + hash01(seed, i, 1) * TAU) * 3
        val rad = PI * angDeg / 180
        // The box center is half a ray length from the origin along (cos, −sin), because canvas y
        // points down. Rotating by −angDeg lines the box up with that direction.
        out += Particle(cos(rad) * len / 2 + ox, oy - sin(rad) * len / 2, 0.0, -angDeg,
            ((sin(0.26 * PI * tSec + d) * 0.5 + 0.5) * 0.06 + 0.07) * k, 0xFFF2C0,
            "box", len, (hash01(seed, i, 2) * 0.05 + 0.03) * unit)
      }
      // A glow at the origin hides where the rays meet.
      out += Particle(ox, oy, unit * 0.5, 0.0, k * 0.35, 0xFFF2C0, "glow")
      return out
    }

    /** Linear 0→1 ramp up to [peakAt], then 1→0; 0 outside (0,1). */
    private fun envelope(p: Double, peakAt: Double = 0.35): Double {
      // Returns 0 at both ends and outside them.
      if (p <= 0.0 || p >= 1.0) return 0.0
      if (p < peakAt) return p / peakAt
      // For example, with peakAt 0.3 and p 0.65 this gives 1 − 0.35 / 0.7 = 0.5.
      return 1 - (p - peakAt) / (1 - peakAt)
    }
  }
}
