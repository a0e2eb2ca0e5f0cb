/*
 * Draws each input frame through a GL program that samples the frame together with a LUT texture,
 * and outputs a frame of the same size. The LUT image is decoded from the record's path on the
 * first drawFrame and kept as a texture until release deletes it along with the program. GL errors
 * are rethrown as VideoFrameProcessingException, with the frame's timestamp when the error comes
 * from drawing.
 */
package com.norvolio.videotransformer

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram

/** Shader program for [LutEffect]; the LUT texture is uploaded on the first frame. */
@UnstableApi
internal class LutShaderProgram(
  context: Context,
  useHdr: Boolean,
  private val lut: ExportLutRecord,
) : BaseGlShaderProgram(useHdr, /* texturePoolCapacity= */ 1) {
  /**
   * A program that fails to build throws when the effect creates this shader, before any frame is
   * drawn.
   */
  private val glProgram: GlProgram = try {
    GlProgram(context, "shaders/vertex_color_matrix.glsl", "shaders/fragment_lut.glsl")
  } catch (e: Exception) {
    throw VideoFrameProcessingException(e)
  }

  // -1 until the LUT image is uploaded.
  private var lutTexId = -1

  /**
   * Only colours change, so the output keeps the input size.
   */
  override fun configure(inputWidth: Int, inputHeight: Int): Size = Size(inputWidth, inputHeight)

  @Throws(VideoFrameProcessingException::class)
  override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
    try {
      if (lutTexId < 0) {
        val bitmap = BitmapFactory.decodeFile(lut.path.removePrefix("file://"))
          ?: throw VideoFrameProcessingException("LUT sa neda precitat: ${lut.path}")
        lutTexId = GlUtil.createTexture(bitmap)
        // The pixels now live in the GL texture, so the bitmap is freed right away.
        bitmap.recycle()
      }
      glProgram.use()
      glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, /* texUnitIndex= */ 0)
      // The LUT uses texture unit 1 so it does not replace the input frame on unit 0.
      glProgram.setSamplerTexIdUniform("uLut", lutTexId, /* texUnitIndex= */ 1)
      // Strength is clamped, so for example 1.4 is drawn as 1.
      glProgram.setFloatUniform("uStrength", lut.strength.toFloat().coerceIn(0f, 1f))
      // With identity matrices the frame is drawn unmoved over the whole viewport.
      glProgram.setFloatsUniform("uTransformationMatrix", GlUtil.create4x4IdentityMatrix())
      glProgram.setFloatsUniform("uTexTransformationMatrix", GlUtil.create4x4IdentityMatrix())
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

  override fun release() {
    super.release()
    try {
      // Resetting the id to -1 keeps a second release from deleting the texture again.
      if (lutTexId >= 0) GlUtil.deleteTexture(lutTexId).also { lutTexId = -1 }
      glProgram.delete()
    } catch (e: GlUtil.GlException) {
      throw VideoFrameProcessingException(e)
    }
  }
}
