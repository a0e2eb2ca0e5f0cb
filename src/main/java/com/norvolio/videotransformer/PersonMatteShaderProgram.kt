/*
 * Segments the person in each video frame and composites a stylized matte over the full-resolution
 * frame as a Media3 GL effect. configure sizes a small offscreen texture and framebuffer to about
 * 256 px on the longer side, plus a mask texture of the same size, matching CPU buffers, a bitmap
 * and a pattern texture, and rebuilds them only when that small size changes. drawFrame
 * downsamples the input into the small framebuffer, reads it back, runs the ML Kit selfie
 * segmenter synchronously, turns the confidences into an RGBA mask texture, then restores the
 * caller's framebuffer and draws the compositor with source, mask and pattern. configure must run
 * before drawFrame, because drawFrame dereferences the buffers that configure allocates, and each
 * frame adds to the shared stats.
 */
package com.norvolio.videotransformer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.opengl.GLES20
import android.opengl.GLUtils
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * Person segmentation + stylization composited as an overlay
 * on the ORIGINAL camera frame.
 *
 * 1. Source frame → fragment_person_small.glsl at 256px on the longer side.
 * 2. ML Kit selfie segmenter on the read-back small frame → person mask.
 * 3. Mask + pattern + full-res source → fragment_person_matte.glsl.
 */
class PersonMatteShaderProgram(
    context: Context,
    useHdr: Boolean,
    private val stats: PersonMatteEffect.Stats,
    private val style: PersonMatteEffect.Style,
) : BaseGlShaderProgram(useHdr, 1) {
    /**
     * Downsamples the source into smallFbo, while matteProgram composites at output resolution;
     * both use the same vertex shader and are deleted in release.
     */
    private val smallProgram: GlProgram
    private val matteProgram: GlProgram

    /**
     * Stream mode treats successive process calls as frames of one video; the client is closed in
     * release.
     */
    private val segmenter: Segmenter =
        Segmentation.getClient(
            SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
                .build(),
        )

    /**
     * GL ids stay at -1 while unallocated, which releaseTextures relies on to skip deletion.
     */
    private var smallTex = -1
    private var smallFbo = -1
    private var maskTex = -1
    private var patternTex = -1
    /**
     * Zero until the first configure, so the first call always allocates, since the computed size
     * is at least 32.
     */
    private var smallW = 0
    private var smallH = 0
    /**
     * Input width over height, passed to the compositor as uAspect.
     */
    private var aspect = 1f

    /**
     * Readback buffer, expanded mask bytes and segmenter bitmap, all sized smallW×smallH×4 bytes
     * in configure.
     */
    private var pixels: ByteBuffer? = null
    private var maskBytes: ByteBuffer? = null
    private var bitmap: Bitmap? = null

    init {
        try {
            smallProgram = GlProgram(
                context,
                "shaders/vertex_color_matrix.glsl",
                "shaders/fragment_person_small.glsl",
            )
            matteProgram = GlProgram(
                context,
                "shaders/vertex_color_matrix.glsl",
                "shaders/fragment_person_matte.glsl",
            )
        } catch (e: Exception) {
            // Asset loading or shader compile failures surface as a frame-processing error from
            // the constructor.
            throw VideoFrameProcessingException(e)
        }
    }

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        // For 1920×1080, the scale is 256/1920, which gives w=256 and h=144; for a very thin
        // 4000×200 frame, h comes out as 12 and is raised to 32.
        val scale = 256f / max(inputWidth, inputHeight)
        // at least 32 px per side
        val w = max(32, (inputWidth * scale).toInt())
        val h = max(32, (inputHeight * scale).toInt())
        // max(1, …) avoids dividing by zero for a zero height; aspect is updated even when the
        // buffers are kept.
        aspect = inputWidth.toFloat() / max(1, inputHeight)

        // GL objects and buffers are rebuilt only when the small size changes, so a same-size
        // reconfigure keeps the existing pattern texture too.
        if (w != smallW || h != smallH) {
            try {
                // This frees the old pattern texture as well, which is why the pattern is
                // recreated right after.
                releaseTextures()
                patternTex = createPatternTexture()

                smallW = w
                smallH = h
                smallTex = GlUtil.createTexture(w, h, false)
                smallFbo = GlUtil.createFboForTexture(smallTex)
                maskTex = GlUtil.createTexture(w, h, false)

                // Four bytes per RGBA pixel; direct native-order buffers are what glReadPixels and
                // glTexSubImage2D need, and the bitmap matches the byte count for
                // copyPixelsFromBuffer.
                val bytes = w * h * 4
                pixels = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())
                maskBytes = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            } catch (e: GlUtil.GlException) {
                throw VideoFrameProcessingException(e)
            }
        }
        // The output keeps the input size, because the small size is only internal.
        return Size(inputWidth, inputHeight)
    }

    /** emoji style → rasterized glyph; all others → 1×1 transparent placeholder */
    private fun createPatternTexture(): Int {
        // A 1×1 texture still gives the uPattern sampler a valid texture for non-emoji styles.
        val size = if (style.id == "emoji" && style.emoji.isNotEmpty()) 192 else 1
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        if (size > 1) {
            val canvas = Canvas(bmp)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = size * 0.62f
            paint.textAlign = Paint.Align.CENTER
            val metrics = paint.fontMetrics
            // Ascent is negative and descent positive, so this centers the glyph: with ascent -90
            // and descent 24, the baseline is 96 + 33 = 129.
            val baseline = size / 2f - (metrics.ascent + metrics.descent) / 2f
            canvas.drawText(style.emoji, size / 2f, baseline, paint)
        }
        val texId = GlUtil.createTexture(size, size, false)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId)
        // Uploads into storage already allocated by createTexture; GL copies the pixels, so the
        // bitmap can be recycled afterwards.
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bmp)
        GlUtil.checkGlError()
        bmp.recycle()
        return texId
    }

    /**
     * Identity matrices and a four-vertex strip over normalized bounds fill the current viewport;
     * the caller must call use() and set samplers first.
     */
    private fun drawQuad(program: GlProgram) {
        program.setFloatsUniform("uTransformationMatrix", GlUtil.create4x4IdentityMatrix())
        program.setFloatsUniform("uTexTransformationMatrix", GlUtil.create4x4IdentityMatrix())
        program.setBufferAttribute(
            "aFramePosition",
            GlUtil.getNormalizedCoordinateBounds(),
            GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
        )
        program.bindAttributesAndUniforms()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        try {
            // These save the output framebuffer and viewport, because focusing smallFbo overwrites
            // both and step 4 must restore them.
            val prevFbo = IntArray(1)
            val prevViewport = IntArray(4)
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, prevFbo, 0)
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, prevViewport, 0)

            // 1. source → small buffer
            GlUtil.focusFramebufferUsingCurrentContext(smallFbo, smallW, smallH)
            smallProgram.use()
            smallProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
            drawQuad(smallProgram)

            // 2. readback + segment
            val pixelBuf = pixels!!
            (pixelBuf as Buffer).rewind()
            // The buffer is rewound before and after, because both glReadPixels and
            // copyPixelsFromBuffer work from its current position.
            GLES20.glReadPixels(0, 0, smallW, smallH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf)
            GlUtil.checkGlError()
            pixelBuf.rewind()

            val bmp = bitmap!!
            bmp.copyPixelsFromBuffer(pixelBuf)

            // Blocks until the segmenter has produced the mask.
            val mask = Tasks.await(segmenter.process(InputImage.fromBitmap(bmp, 0)))

            // Mask confidences are read sequentially as floats and expanded to RGBA bytes.
            val maskBuf = mask.buffer
            // Each mask pixel is one float confidence, read in mask.width×mask.height order.
            maskBuf.rewind()
            (maskBytes as Buffer).rewind()
            // Taking the minimum keeps both buffers within bounds if the mask size differs from
            // the small frame.
            val count = min(smallW * smallH, mask.width * mask.height)
            var personPixels = 0
            for (i in 0 until count) {
                val c = maskBuf.getFloat()
                // Only confidences strictly above 0.5 count as person; 0.5 itself does not.
                if (c > 0.5f) personPixels++
                val v = (c.coerceIn(0f, 1f) * 255f).toInt().toByte()
                // Writes grayscale with opaque alpha, so a confidence of 0.6 becomes bytes
                // 153,153,153,255.
                maskBytes!!.put(v); maskBytes!!.put(v); maskBytes!!.put(v); maskBytes!!.put(255.toByte())
            }
            // Rewound so the upload reads from the first pixel.
            maskBytes!!.rewind()

            // coverage adds each frame's person fraction, so at 256×144 (36864 pixels) with 9216
            // above threshold it grows by 0.25, and coverage/frames is the mean.
            stats.frames++
            stats.coverage += personPixels.toDouble() / max(1, count)

            // 3. upload mask
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            // The mask goes on texture unit 1; maskTex has smallW×smallH storage, so the sub-image
            // fits.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTex)
            GLES20.glTexSubImage2D(
                GLES20.GL_TEXTURE_2D, 0, 0, 0, smallW, smallH,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, maskBytes,
            )
            GlUtil.checkGlError()

            // 4. restore output target, run compositor — input texture is full-res
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevFbo[0])
            GLES20.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3])

            matteProgram.use()
            matteProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
            // Source, mask and pattern use texture units 0, 1 and 2.
            matteProgram.setSamplerTexIdUniform("uMask", maskTex, 1)
            matteProgram.setSamplerTexIdUniform("uPattern", patternTex, 2)
            matteProgram.setFloatUniform("uStyle", style.index.toFloat())
            // Time wraps every hour, which keeps the float small; for example 3,600,500,000 µs
            // gives 0.5.
            matteProgram.setFloatUniform("uTime", ((presentationTimeUs % 3_600_000_000L) / 1e6).toFloat())
            matteProgram.setFloatUniform("uAspect", aspect)
            matteProgram.setFloatsUniform("uColor", ChromaKeyEffect.rgb01(style.color))
            drawQuad(matteProgram)

            GlUtil.checkGlError()
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e, presentationTimeUs)
        } catch (e: Exception) {
            // Also covers segmenter failures raised through Tasks.await, tagged with the frame
            // timestamp.
            throw VideoFrameProcessingException(e, presentationTimeUs)
        }
    }

    /**
     * Resetting the ids to -1 makes repeated calls harmless.
     */
    private fun releaseTextures() {
        if (smallFbo >= 0) GlUtil.deleteFbo(smallFbo)
        if (smallTex >= 0) GlUtil.deleteTexture(smallTex)
        if (maskTex >= 0) GlUtil.deleteTexture(maskTex)
        if (patternTex >= 0) GlUtil.deleteTexture(patternTex)
        smallFbo = -1; smallTex = -1; maskTex = -1; patternTex = -1
    }

    /**
     * The finally block closes the segmenter and recycles the bitmap even if GL deletion throws; a
     * failing segmenter close is swallowed.
     */
    override fun release() {
        super.release()
        try {
            releaseTextures()
            smallProgram.delete()
            matteProgram.delete()
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        } finally {
            runCatching { segmenter.close() }
            bitmap?.recycle()
            bitmap = null
        }
    }
}
