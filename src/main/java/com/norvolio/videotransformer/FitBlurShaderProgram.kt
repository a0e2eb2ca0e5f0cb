/*
 * Renders each input frame letterboxed inside a fixed output size, with a blurred copy of the same
 * frame, cropped to fill, behind it. configure records the input size. On the first drawFrame,
 * ensure builds three GL programs and two small textures. Each drawFrame then downsamples the
 * frame into texture A, blurs it by alternating horizontal and vertical passes between A and B,
 * and composes into the framebuffer that was bound on entry. Both the fill and the fit mappings
 * come from scale(), and release deletes the GL objects that ensure created.
 */
package com.norvolio.videotransformer

import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import java.util.ArrayList
import java.util.Locale

/**
 * Fits the input frame inside the output and fills the remaining area with a
 * blurred, upscaled cover copy of the same frame:
 *
 *   small = gaussian(downscale(frame))      // separable 25-tap blur at 1/8 res
 *   out   = frame inside the fit rect, else small (upscaled blur)
 */
internal class FitBlurShaderProgram(
    useHdr: Boolean,
    private val outW: Int,
    private val outH: Int,
) : BaseGlShaderProgram(useHdr, /* texturePoolCapacity= */ 1) {

    /**
     * Set by configure and read by scale() for the aspect ratios, so configure must run before
     * drawFrame.
     */
    private var inW = 0
    private var inH = 0
    /**
     * Size of both blur textures, fixed on the first ensure() from the output size: a 1080x1920
     * output gives 135x240, and maxOf keeps each side at least 2.
     */
    private var smallW = 0
    private var smallH = 0

    /**
     * All three are created together in ensure(), which treats a non-null copy as the sign that
     * setup already ran.
     */
    private var copy: GlProgram? = null
    private var blur: GlProgram? = null
    private var compose: GlProgram? = null
    /**
     * -1 marks a name not yet created, so release skips deleting it; A holds the finished blur
     * after each frame.
     */
    private var texA = -1
    private var texB = -1
    private var fboA = -1
    private var fboB = -1

    /**
     * The output size comes from the constructor whatever the input is; only the input dimensions
     * are stored.
     */
    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        inW = inputWidth
        inH = inputHeight
        return Size(outW, outH)
    }

    /**
     * Creates everything on the first drawFrame call, while the GL context is current; later calls
     * return at once.
     */
    private fun ensure() {
        if (copy != null) return
        try {
            copy = GlProgram(VERTEX, FRAG_COPY)
            blur = GlProgram(VERTEX, blurSource())
            compose = GlProgram(VERTEX, FRAG_COMPOSE)
            // Blur at 1/8 of the output resolution.
            smallW = maxOf(2, outW / 8)
            smallH = maxOf(2, outH / 8)
            texA = GlUtil.createTexture(smallW, smallH, /* useHighPrecisionColorComponents= */ false)
            texB = GlUtil.createTexture(smallW, smallH, /* useHighPrecisionColorComponents= */ false)
            fboA = GlUtil.createFboForTexture(texA)
            fboB = GlUtil.createFboForTexture(texB)
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        }
    }

    // Per-axis texture-coordinate scale around the center, mapping output onto input.
    private fun scale(cover: Boolean): FloatArray {
        // ia and oa are width/height ratios, and preserveX means the input is wider than the
        // output. For example, a 1920x1080 input into a 1080x1920 output gives ia≈1.778 and
        // oa=0.5625. Cover then returns (0.316, 1), sampling the middle 31.6% of the width. Fit
        // returns (1, 3.16), spreading uv.y over 0.5±1.58, so the frame fills the middle third of
        // the height.
        val ia = inW.toFloat() / inH
        val oa = outW.toFloat() / outH
        val preserveX = ia > oa
        return if (cover) {
            // fill output (crop overflow)
            if (preserveX) floatArrayOf(oa / ia, 1f) else floatArrayOf(1f, ia / oa)
        } else {
            // fit inside output (bars)
            if (preserveX) floatArrayOf(1f, ia / oa) else floatArrayOf(oa / ia, 1f)
        }
    }

    /**
     * The program must already be in use. This sets the full-screen quad as the position attribute
     * and binds it with the pending uniforms; four strip vertices form the two triangles that
     * cover the viewport.
     */
    private fun draw(p: GlProgram) {
        p.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE)
        p.bindAttributesAndUniforms()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GlUtil.checkGlError()
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        try {
            ensure()

            // remember the output framebuffer and viewport so the final pass can restore them
            val outFbo = intArrayOf(0)
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, outFbo, 0)
            val outViewport = IntArray(4)
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, outViewport, 0)

            // The !! holds because ensure() has just returned without throwing.
            val cur = copy!!

            // 1a. downscale (cover) into A
            GlUtil.focusFramebufferUsingCurrentContext(fboA, smallW, smallH)
            cur.use()
            cur.setSamplerTexIdUniform("uTexSampler", inputTexId, /* texUnitIndex= */ 0)
            // The cover mapping crops the frame to the output's aspect, so the blurred background
            // has no bars of its own.
            cur.setFloatsUniform("uScale", scale(cover = true))
            draw(cur)

            // 1b. blur ping-pong: A->B horizontal, B->A vertical
            val blur = blur!!
            // Two rounds give four passes, H, V, H, V. Each round ends by writing into A, which is
            // why A is sampled for the background. uStep is one texel of the small texture along a
            // single axis.
            repeat(2) {
                GlUtil.focusFramebufferUsingCurrentContext(fboB, smallW, smallH)
                blur.use()
                blur.setSamplerTexIdUniform("uTexSampler", texA, /* texUnitIndex= */ 0)
                blur.setFloatsUniform("uStep", floatArrayOf(1f / smallW, 0f))
                draw(blur)

                GlUtil.focusFramebufferUsingCurrentContext(fboA, smallW, smallH)
                // A texture cannot be sampled while its FBO is the render target, so each pass
                // reads from the other texture.
                blur.use()
                blur.setSamplerTexIdUniform("uTexSampler", texB, /* texUnitIndex= */ 0)
                blur.setFloatsUniform("uStep", floatArrayOf(0f, 1f / smallH))
                draw(blur)
            }

            // 2. compose to the output FBO
            GlUtil.focusFramebufferUsingCurrentContext(outFbo[0], outViewport[2], outViewport[3])
            // The blur is bound on texture unit 1 so it does not replace the input frame on unit
            // 0.
            val comp = compose!!
            comp.use()
            comp.setSamplerTexIdUniform("uTexSampler", inputTexId, /* texUnitIndex= */ 0)
            comp.setSamplerTexIdUniform("uBlurSampler", texA, /* texUnitIndex= */ 1)
            // The fit mapping pushes uv outside 0..1 in the bar region, where FRAG_COMPOSE shows
            // the blur instead.
            comp.setFloatsUniform("uScale", scale(cover = false))
            draw(comp)
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e, presentationTimeUs)
        }
    }

    /**
     * super.release() runs first; the -1 checks then skip any textures or FBOs that ensure() never
     * created.
     */
    override fun release() {
        super.release()
        try {
            copy?.delete()
            blur?.delete()
            compose?.delete()
            if (fboA >= 0) GlUtil.deleteFbo(fboA)
            if (fboB >= 0) GlUtil.deleteFbo(fboB)
            if (texA >= 0) GlUtil.deleteTexture(texA)
            if (texB >= 0) GlUtil.deleteTexture(texB)
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        }
    }

    /**
     * Builds the separable blur shader with its weights written in as literals: 25 taps, the
     * centre plus 12 mirrored pairs at integer multiples of uStep.
     */
    private fun blurSource(): String {
        // normalized gaussian weights for tap offsets 0..12 (sigma 4.8)
        val kernel = ArrayList<Float>(13)
        for (i in 0..12) {
            // 46.08 equals 2·4.8², the gaussian denominator for the sigma stated above.
            val g = kotlin.math.exp(-(i * i) / 46.08f)
            kernel.add(g)
        }
        // Each side weight is used twice in the shader, so it counts twice here; dividing by this
        // sum makes all 25 weights add to 1, which keeps brightness unchanged.
        val sum = kernel[0] + kernel.drop(1).sum() * 2f
        val norm = kernel.map { it / sum }
        return buildString {
            appendLine("#version 100")
            appendLine("precision mediump float;")
            appendLine("uniform sampler2D uTexSampler;")
            appendLine("uniform vec2 uStep;")
            appendLine("varying vec2 vTex;")
            appendLine("void main() {")
            append("  vec3 acc = texture2D(uTexSampler, vTex).rgb * ").append(fmt(norm[0])).appendLine(";")
            for (i in 1..12) {
                append("  acc += (texture2D(uTexSampler, vTex + uStep * ").append(i).append(".0).rgb + texture2D(uTexSampler, vTex - uStep * ").append(i).append(".0).rgb) * ").append(fmt(norm[i])).appendLine(";")
            }
            appendLine("  gl_FragColor = vec4(acc, 1.0);")
            appendLine("}")
        }
    }

    /**
     * Locale.US forces a dot as the decimal separator, since a comma from some locales would not
     * compile as GLSL.
     */
    private fun fmt(v: Float): String = "%.6f".format(Locale.US, v)

    /**
     * Both fragment shaders remap uv as 0.5 + (vTex - 0.5) * uScale, so scale() values below 1
     * zoom in and values above 1 leave uv out of range near the edges.
     */
    companion object {
        // fullscreen triangle-strip quad in the program's normalized coords; vTex = 0..1
        const val VERTEX = """#version 100
attribute vec4 aFramePosition;
varying vec2 vTex;
void main() {
  gl_Position = aFramePosition;
  vTex = aFramePosition.xy * 0.5 + 0.5;
}
"""

        // center-sample with a fit-mapping uScale
        const val FRAG_COPY = """#version 100
precision mediump float;
uniform sampler2D uTexSampler;
uniform vec2 uScale;
varying vec2 vTex;
void main() {
  vec2 uv = 0.5 + (vTex - 0.5) * uScale;
  gl_FragColor = vec4(texture2D(uTexSampler, uv).rgb, 1.0);
}
"""

        // Chooses per pixel between the sharp frame and the blur by whether the fit-mapped uv lies
        // within 0..1; the blur is read at the unmapped vTex because it already covers the whole
        // output.
        const val FRAG_COMPOSE = """#version 100
precision mediump float;
uniform sampler2D uTexSampler;
uniform sampler2D uBlurSampler;
uniform vec2 uScale;
varying vec2 vTex;
void main() {
  vec2 uv = 0.5 + (vTex - 0.5) * uScale;
  vec3 bg = texture2D(uBlurSampler, vTex).rgb;
  if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {
    gl_FragColor = vec4(bg, 1.0);
  } else {
    gl_FragColor = vec4(texture2D(uTexSampler, uv).rgb, 1.0);
  }
}
"""
    }
}
