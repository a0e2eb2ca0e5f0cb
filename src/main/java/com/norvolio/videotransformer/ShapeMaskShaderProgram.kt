/*
 * Draws each input frame once as a full-frame quad through the shape-mask fragment shader, passing
 * the mask's shape, center, size, feather, rotation and invert flag, plus onBlack, as uniforms.
 * configure must run before drawFrame so that w and h hold the real input size sent as uTexSize.
 * The output size equals the input size. The GL program is compiled at construction and deleted in
 * release, and GL failures are rethrown as VideoFrameProcessingException.
 */
package com.norvolio.videotransformer

import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram

internal class ShapeMaskShaderProgram(
    context: Context,
    useHdr: Boolean,
    private val mask: MaskRecord,
    private val onBlack: Boolean,
) : BaseGlShaderProgram(useHdr, 1) {
  /**
   * If the shader assets fail to load or compile, construction throws
   * VideoFrameProcessingException.
   */
  private val glProgram = try {
    GlProgram(context,
        "shaders/vertex_color_matrix.glsl",
        "shaders/fragment_shape_mask.glsl")
  } catch (e: Exception) {
    throw VideoFrameProcessingException(e)
  }
  /**
   * These hold 1 until configure stores the input width and height.
   */
  private var w = 1f
  private var h = 1f

  override fun configure(inputWidth: Int, inputHeight: Int): Size {
    w = inputWidth.toFloat(); h = inputHeight.toFloat(); return Size(inputWidth, inputHeight)
  }

  override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
    try {
      glProgram.use()
      glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
      // Identity matrices leave the quad and texture coordinates unchanged, so only the fragment
      // shader alters the frame.
      glProgram.setFloatsUniform("uTransformationMatrix", GlUtil.create4x4IdentityMatrix())
      glProgram.setFloatsUniform("uTexTransformationMatrix", GlUtil.create4x4IdentityMatrix())
      glProgram.setFloatsUniform("uTexSize", floatArrayOf(w, h))
      glProgram.setFloatUniform("uShape", ShapeMaskEffect.shapeIndex(mask.shape))
      glProgram.setFloatsUniform("uCenter", floatArrayOf(mask.x.toFloat(), mask.y.toFloat()))
      glProgram.setFloatsUniform("uSize", floatArrayOf(mask.width.toFloat(), mask.height.toFloat()))
      glProgram.setFloatUniform("uFeather", mask.feather.toFloat())
      glProgram.setFloatUniform("uRotation", mask.rotationDeg.toFloat())
      glProgram.setFloatUniform("uInvert", if (mask.invert) 1f else 0f)
      glProgram.setFloatUniform("uOnBlack", if (onBlack) 1f else 0f)
      glProgram.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(),
          GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE)
      glProgram.bindAttributesAndUniforms()
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
      GlUtil.checkGlError()
    } catch (e: GlUtil.GlException) {
      throw VideoFrameProcessingException(e, presentationTimeUs)
    }
  }

  override fun release() {
    super.release()
    try { glProgram.delete() } catch (e: GlUtil.GlException) { throw VideoFrameProcessingException(e) }
  }
}
