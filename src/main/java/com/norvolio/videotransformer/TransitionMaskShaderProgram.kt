/*
 * Renders each input frame through a transition-mask fragment shader, with the output the same
 * size as the input. The shader program is built in the constructor. A noise texture is created on
 * the first draw and reused after that. Both are deleted in release. Each draw binds the frame to
 * texture unit 0 and the noise to unit 1, sets identity matrices, the mask constants and a
 * progress value taken from the frame timestamp, then draws a full-screen quad. GL errors are
 * rethrown as VideoFrameProcessingException.
 */
package com.norvolio.videotransformer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20.*
import android.opengl.GLUtils

import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram

internal class TransitionMaskShaderProgram @Throws(VideoFrameProcessingException::class) constructor(
    context: Context,
    useHdr: Boolean,
    private val mask: TransitionMaskRecord,
    private val aspect: Float,
) : BaseGlShaderProgram(useHdr, 1) {

    /**
     * Any exception while loading or compiling the shaders is wrapped, so construction fails only
     * with VideoFrameProcessingException.
     */
    private val glProgram: GlProgram = try {
        GlProgram(context, "shaders/vertex_color_matrix.glsl", "shaders/fragment_transition_mask.glsl")
    } catch (e: Exception) {
        throw VideoFrameProcessingException(e)
    }

    /**
     * A value of -1 means no noise texture exists yet; both ensureNoise and release test for a
     * value of 0 or more.
     */
    private var noiseTexId: Int = -1
    private val kind: Float = TransitionMaskEffect.kindIndex(mask.kind)

    private fun ensureNoise() {
        // Once created, the texture is reused, so the file is decoded only once for each program.
        if (noiseTexId >= 0) return
        // Falls back to a single mid-grey pixel when no noise texture can be decoded.
        val bitmap = (mask.noisePngPath?.removePrefix("file://"))?.let { BitmapFactory.decodeFile(it) }
            ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, 0xFF808080.toInt()) }
        val tex = IntArray(1)
        glGenTextures(1, tex, 0)
        noiseTexId = tex[0]
        glBindTexture(GL_TEXTURE_2D, noiseTexId)
        // Nearest filtering keeps noise texels unblended, and repeat wrapping tiles the noise when
        // coordinates go past 1.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT)
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0)
        glBindTexture(GL_TEXTURE_2D, 0)
        // The pixels have already been uploaded to GL, so the bitmap is no longer needed.
        bitmap.recycle()
    }

    /**
     * For example, a 1920x1080 input gives a 1920x1080 output.
     */
    override fun configure(inputWidth: Int, inputHeight: Int): Size = Size(inputWidth, inputHeight)

    @Throws(VideoFrameProcessingException::class)
    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        try {
            // The noise texture must exist before its id is bound below. For progress, with
            // durationUs 500000: a frame at 250000 gives 0.5, one at 750000 is clamped to 1, and a
            // negative time gives 0.
            ensureNoise()
            // Transition progress in [0, 1]; without a duration the transition is complete.
            val p = if (mask.durationUs > 0) {
                (presentationTimeUs.coerceAtLeast(0).toFloat() / mask.durationUs.toFloat()).coerceIn(0f, 1f)
            } else 1f

            glProgram.use()
            glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
            glProgram.setSamplerTexIdUniform("uNoise", noiseTexId, 1)
            // Identity matrices leave vertex positions and texture coordinates unchanged.
            glProgram.setFloatsUniform("uTransformationMatrix", GlUtil.create4x4IdentityMatrix())
            glProgram.setFloatsUniform("uTexTransformationMatrix", GlUtil.create4x4IdentityMatrix())
            glProgram.setFloatUniform("uKind", kind)
            glProgram.setFloatUniform("uP", p)
            glProgram.setFloatUniform("uAspect", aspect)
            glProgram.setFloatUniform("uEdgeWipe", TransitionMaskEffect.MASK_EDGE)
            glProgram.setFloatUniform("uEdgeDissolve", TransitionMaskEffect.DISSOLVE_EDGE)
            glProgram.setFloatUniform("uCells", TransitionMaskEffect.DISSOLVE_CELLS)
            glProgram.setFloatUniform("uNoiseSize", TransitionMaskEffect.DISSOLVE_NOISE_SIZE)
            glProgram.setBufferAttribute(
                "aFramePosition",
                GlUtil.getNormalizedCoordinateBounds(),
                GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
            )
            glProgram.bindAttributesAndUniforms()

            // The four normalized corner vertices form a quad covering the whole output.
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
            GlUtil.checkGlError()
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e, presentationTimeUs)
        }
    }

    @Throws(VideoFrameProcessingException::class)
    override fun release() {
        super.release()
        try {
            // Resetting the id to -1 stops a second release from deleting the same texture again.
            if (noiseTexId >= 0) glDeleteTextures(1, intArrayOf(noiseTexId), 0).also { noiseTexId = -1 }
            glProgram.delete()
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        }
    }
}
