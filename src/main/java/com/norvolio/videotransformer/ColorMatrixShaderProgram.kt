/*
 * Applies a 4x5 row-major color matrix in a fragment shader. At construction it is split into a
 * 4x4 column-major matrix and a four-value offset scaled from 0..255 to 0..1. Each drawFrame
 * multiplies both by a fade factor that rises linearly from 0 to 1 over fadeInUs, uploads them as
 * uniforms and draws a full-frame quad.
 */
package com.norvolio.videotransformer

import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram

@UnstableApi
internal class ColorMatrixShaderProgram(
  context: Context,
  useHdr: Boolean,
  rowMajor4x5: FloatArray,
  // Dlzka nabehu filtra v mikrosekundach (0 = bez nabehu).
  private val fadeInUs: Long,
) : BaseGlShaderProgram(useHdr, /* texturePoolCapacity= */ 1) {
  private val baseMatrix = FloatArray(16)
  private val baseOffset = FloatArray(4)
  /**
   * Scratch buffers are overwritten on every frame, so drawing allocates no arrays.
   */
  private val scaledMatrix = FloatArray(16)
  private val scaledOffset = FloatArray(4)

  init {
    for (row in 0 until 4) {
      for (col in 0 until 4) {
        // Transposes for GL. The element at row 0, col 1 (index 1) lands at index 4, and each
        // row's fifth value is skipped.
        baseMatrix[col * 4 + row] = rowMajor4x5[row * 5 + col]
      }
    }
    // Posuny su v rozsahu 0..255; shader drzi farby ako 0..1.
    for (row in 0 until 4) {
      // E.g. an offset of 255 becomes 1.0 and 51 becomes 0.2.
      baseOffset[row] = rowMajor4x5[row * 5 + 4] / 255f
    }
  }

  private val glProgram: GlProgram = try {
    GlProgram(context, VERTEX_SHADER_PATH, FRAGMENT_SHADER_PATH)
  } catch (e: Exception) {
    throw VideoFrameProcessingException(e)
  }

  override fun configure(inputWidth: Int, inputHeight: Int): Size = Size(inputWidth, inputHeight)

  @Throws(VideoFrameProcessingException::class)
  override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
    val factor = fadeFactor(presentationTimeUs)
    // At factor 0 both the matrix and the offset are all zeros, not the identity.
    for (i in 0 until 16) scaledMatrix[i] = baseMatrix[i] * factor
    for (i in 0 until 4) scaledOffset[i] = baseOffset[i] * factor
    try {
      glProgram.use()
      glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, /* texUnitIndex= */ 0)
      glProgram.setFloatsUniform("uTransformationMatrix", GlUtil.create4x4IdentityMatrix())
      glProgram.setFloatsUniform("uTexTransformationMatrix", GlUtil.create4x4IdentityMatrix())
      glProgram.setFloatsUniform("uColorMatrix", scaledMatrix)
      glProgram.setFloatsUniform("uColorOffset", scaledOffset)
      glProgram.setBufferAttribute(
        "aFramePosition",
        GlUtil.getNormalizedCoordinateBounds(),
        GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
      )
      glProgram.bindAttributesAndUniforms()
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
      GlUtil.checkGlError()
    } catch (e: GlUtil.GlException) {
      throw VideoFrameProcessingException(e, presentationTimeUs)
    }
  }

  // Faktor nabehu: 0 na zaciatku, linearne az k 1 v case fadeInUs; nasobi
  // maticu aj posun.
  private fun fadeFactor(presentationTimeUs: Long): Float {
    // A non-positive fadeInUs disables the fade. With fadeInUs 500000, time 125000 gives 0.25.
    if (fadeInUs <= 0) return 1f
    if (presentationTimeUs >= fadeInUs) return 1f
    if (presentationTimeUs <= 0) return 0f
    return (presentationTimeUs.toFloat() / fadeInUs).coerceIn(0f, 1f)
  }

  override fun release() {
    super.release()
    try { glProgram.delete() } catch (e: GlUtil.GlException) { throw VideoFrameProcessingException(e) }
  }

  private companion object {
    /**
     * Same vertex shader as ChromaKeyShaderProgram.
     */
    const val VERTEX_SHADER_PATH = "shaders/vertex_color_matrix.glsl"
    const val FRAGMENT_SHADER_PATH = "shaders/fragment_color_matrix.glsl"
  }
}
