/*
 * Draws each input frame through the chroma key fragment shader at unchanged size. On every frame
 * it uploads the record's key color, tolerance, softness, spill and luma, and the onBlack flag, as
 * clamped uniforms. The record is read again per frame, so a field changed between frames affects
 * the next drawn frame. The GL program is built once at construction and deleted in release.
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

/** Shader program for [ChromaKeyEffect]. */
@UnstableApi
internal class ChromaKeyShaderProgram(
  context: Context,
  useHdr: Boolean,
  private val key: ChromaKeyRecord,
  private val onBlack: Boolean,
) : BaseGlShaderProgram(useHdr, /* texturePoolCapacity= */ 1) {
  /**
   * Any failure while loading or compiling the shader assets is rethrown wrapped in
   * VideoFrameProcessingException.
   */
  private val glProgram: GlProgram = try {
    GlProgram(context, "shaders/vertex_color_matrix.glsl", "shaders/fragment_chroma_key.glsl")
  } catch (e: Exception) {
    throw VideoFrameProcessingException(e)
  }

  override fun configure(inputWidth: Int, inputHeight: Int): Size = Size(inputWidth, inputHeight)

  @Throws(VideoFrameProcessingException::class)
  override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
    try {
      glProgram.use()
      glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, /* texUnitIndex= */ 0)
      // Identity matrices leave vertex and texture coordinates as they are, so the quad samples
      // the texture one-to-one.
      glProgram.setFloatsUniform("uTransformationMatrix", GlUtil.create4x4IdentityMatrix())
      glProgram.setFloatsUniform("uTexTransformationMatrix", GlUtil.create4x4IdentityMatrix())
      // rgb01 falls back to pure green on unparsable hex, e.g. "#zz" gives [0, 1, 0].
      glProgram.setFloatsUniform("uKey", ChromaKeyEffect.rgb01(key.color))
      glProgram.setFloatUniform("uTol", key.tolerance.toFloat().coerceIn(0f, 1f))
      // Softness has a 0.001 floor while tolerance and spill may reach 0, e.g. softness -0.5 is
      // sent as 0.001.
      glProgram.setFloatUniform("uSoft", key.softness.toFloat().coerceIn(0.001f, 1f))
      glProgram.setFloatUniform("uSpill", key.spill.toFloat().coerceIn(0f, 1f))
      glProgram.setFloatUniform("uOnBlack", if (onBlack) 1f else 0f)
      // A null luma is sent as 0.
      glProgram.setFloatUniform("uLuma", (key.luma ?: 0.0).toFloat().coerceIn(0f, 1f))
      glProgram.setBufferAttribute(
        "aFramePosition",
        GlUtil.getNormalizedCoordinateBounds(),
        GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
      )
      glProgram.bindAttributesAndUniforms()
      // Four vertices over the normalized bounds, drawn as a strip, cover the whole output frame.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
      GlUtil.checkGlError()
    } catch (e: GlUtil.GlException) {
      // The frame timestamp is attached to GL errors.
      throw VideoFrameProcessingException(e, presentationTimeUs)
    }
  }

  override fun release() {
    super.release()
    try { glProgram.delete() } catch (e: GlUtil.GlException) { throw VideoFrameProcessingException(e) }
  }
}
