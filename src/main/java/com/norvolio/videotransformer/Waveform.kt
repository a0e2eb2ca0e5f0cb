/*
 * Decodes a media file's first audio track and reduces it to a fixed number of peak amplitudes
 * spread evenly over the track's duration. peaks alternates between feeding input through
 * queueNextSample and draining decoded buffers until the decoder signals end of stream. Each
 * bucket keeps the largest absolute sample across channels within its time slice, scaled to the
 * range 0 to 1. openAudioTrack opens the source and picks the track.
 */
package com.norvolio.videotransformer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri

internal object Waveform {
  fun peaks(context: Context, uri: String, buckets: Int): FloatArray {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    try {
      val audioTrack = extractor.openAudioTrack(context, uri)
      // A file with no audio track or no positive duration yields an empty array rather than
      // zero-filled buckets.
      if (audioTrack < 0) return FloatArray(0)
      val format = extractor.getTrackFormat(audioTrack)
      extractor.selectTrack(audioTrack)
      val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
      if (durationUs <= 0) return FloatArray(0)
      val mime = format.getString(MediaFormat.KEY_MIME)!!
      codec = MediaCodec.createDecoderByType(mime)
      codec.configure(format, null, null, 0)
      codec.start()
      val out = FloatArray(buckets)
      var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      val info = MediaCodec.BufferInfo()
      var inputDone = false
      var outputDone = false
      // For example, a 10 s track in 100 buckets gives 100000 µs per bucket.
      val bucketUs = durationUs.toDouble() / buckets
      while (!outputDone) {
        // Once end of stream is queued, input stops, but output keeps draining until the decoder
        // flags its last buffer.
        if (!inputDone) inputDone = codec.queueNextSample(extractor)
        val outIdx = codec.dequeueOutputBuffer(info, 10_000)
        // A format change replaces the channel count and sample rate used to read later buffers.
        if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          val f = codec.outputFormat
          channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
          sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        } else if (outIdx >= 0) {
          val buf = codec.getOutputBuffer(outIdx)!!
          // Samples are read as interleaved 16-bit values, so a 4096-byte stereo buffer holds 1024
          // frames.
          val frames = info.size / (channels * 2)
          val t0 = info.presentationTimeUs
          val frameUs = 1_000_000.0 / sampleRate
          buf.position(info.offset)
          // only every 4th frame is sampled
          val step = 4
          var f = 0
          while (f < frames) {
            var maxAbs = 0
            for (c in 0 until channels) {
              // The byte index is computed from info.offset on every read, so the sample lookup
              // does not depend on the buffer's position.
              val s = buf.getShort(info.offset + (f * channels + c) * 2).toInt()
              val a = Math.abs(s)
              if (a > maxAbs) maxAbs = a
            }
            // For example, at 44100 Hz, frame 44100 of a buffer starting at 0 lies at 1000000 µs,
            // which falls in bucket 10 at 100000 µs per bucket. Times past the duration are
            // clamped into the last bucket.
            val bkt = (((t0 + f * frameUs) / bucketUs).toInt()).coerceIn(0, buckets - 1)
            // Dividing by 32768 maps the largest magnitude, 32768, to exactly 1.
            val n = maxAbs / 32768f
            if (n > out[bkt]) out[bkt] = n
            f += step
          }
          codec.releaseOutputBuffer(outIdx, false)
          // The buffer is released before the end-of-stream flag ends the loop.
          if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
        }
      }
      codec.stop()
      return out
    } finally {
      // Runs on early returns and exceptions too. codec is still null when peaks returns before
      // the decoder is created.
      codec?.release()
      extractor.release()
    }
  }
}

/**
 * Opens [uri] (content URIs need the Context overload; anything else is treated as a path) and
 * returns its first audio track, or -1 when it has none.
 */
internal fun MediaExtractor.openAudioTrack(context: Context, uri: String): Int {
  if (uri.startsWith("content://")) setDataSource(context, Uri.parse(uri), null)
  else setDataSource(uri.removePrefix("file://"))
  return (0 until trackCount).firstOrNull {
    (getTrackFormat(it).getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")
  } ?: -1
}

/**
 * Feeds the extractor's next sample to the decoder, or end of stream once there is none; returns
 * true when end of stream was queued. The 10 ms timeout lets a decode loop alternate between
 * feeding input and draining output.
 */
internal fun MediaCodec.queueNextSample(extractor: MediaExtractor): Boolean {
  val idx = dequeueInputBuffer(10_000)
  if (idx < 0) return false
  // A negative size means the extractor has no more samples.
  val size = extractor.readSampleData(getInputBuffer(idx)!!, 0)
  if (size < 0) {
    queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    return true
  }
  // The sample is stamped with the extractor's current time before advancing to the next sample.
  queueInputBuffer(idx, 0, size, extractor.sampleTime, 0)
  extractor.advance()
  return false
}
