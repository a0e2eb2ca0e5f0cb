package com.norvolio.videotransformer

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.IOException

/**
 * Captions from Android's own on-device speech recognizer. Both functions are called on the main
 * looper and call back on it.
 */
object SpeechCaptions {
  class Segment(val startUs: Long, val endUs: Long, val text: String)

  fun transcribe(
    context: Context, uri: String, language: String,
    onProgress: (Float) -> Unit, onSegments: (List<Segment>) -> Unit,
    onError: (String) -> Unit, onStatus: (String) -> Unit,
  ) {
    if (!available(context)) {
      onError("Rozpoznavanie reci v zariadeni nie je dostupne"); return
    }
    val extractor = MediaExtractor()
    val track = extractor.openAudioTrack(context, uri)
    if (track < 0) {
      extractor.release()
      onError("Subor nema zvukovu stopu: $uri"); return
    }
    extractor.selectTrack(track)
    onStatus("decoding")
    Transcription(context, language, extractor, extractor.getTrackFormat(track),
      onProgress, onSegments, onError, onStatus).start()
  }

  /** Installed and supported on-device languages; both empty when there is no on-device recognizer. */
  fun languages(context: Context, onResult: (List<String>, List<String>) -> Unit) {
    if (!available(context)) {
      onResult(emptyList(), emptyList()); return
    }
    val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
    recognizer.checkRecognitionSupport(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), context.mainExecutor,
      object : RecognitionSupportCallback {
        override fun onSupportResult(support: RecognitionSupport) {
          recognizer.destroy()
          onResult(support.installedOnDeviceLanguages, support.supportedOnDeviceLanguages)
        }

        // The caller has no error callback, so a failed check reads as no languages.
        override fun onError(error: Int) {
          recognizer.destroy()
          onResult(emptyList(), emptyList())
        }
      })
  }

  // An audio source for the recognizer, segmented sessions and the support check need API 33.
  private fun available(context: Context) =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

  /**
   * One run. A thread decodes the audio track to PCM and writes it into a pipe; once the decoder
   * reports its output format, the recognizer starts on the main looper and reads the pipe as its
   * audio source in one segmented session, which ends after the pipe is closed.
   *
   * Segment times: the recognizer returns the segments in order, each once it has heard the pause
   * after it. A segment ends at the PCM position written into the pipe when its result arrives, and
   * starts where the previous result ended (the first at 0). This is approximate: the result comes a
   * little after the speech, and the pipe holds up to its buffer (64 KB, 0.37 s of 44.1 kHz stereo)
   * that the recognizer has not read yet.
   */
  private class Transcription(
    private val context: Context,
    private val language: String,
    private val extractor: MediaExtractor,
    private val format: MediaFormat,
    private val progress: (Float) -> Unit,
    private val result: (List<Segment>) -> Unit,
    private val fail: (String) -> Unit,
    private val status: (String) -> Unit,
  ) : RecognitionListener {
    private val main = Handler(Looper.getMainLooper())
    // [0] is the recognizer's read side, [1] the decoding thread's write side.
    private val pipe = ParcelFileDescriptor.createPipe()
    private val segments = mutableListOf<Segment>()
    private var recognizer: SpeechRecognizer? = null
    private var finished = false
    private var lastEndUs = 0L
    // Written by the decoding thread, read on the main looper.
    @Volatile private var written = 0L
    @Volatile private var bytesPerSecond = 0

    fun start() = Thread(::decode, "SpeechCaptions").start()

    private fun writtenUs() = written * 1_000_000 / bytesPerSecond

    private fun decode() {
      val out = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
      var codec: MediaCodec? = null
      try {
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(format, null, null, 0)
        codec.start()
        val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
        val info = MediaCodec.BufferInfo()
        var percent = 0
        var inputDone = false
        var outputDone = false
        while (!outputDone) {
          if (!inputDone) inputDone = codec.queueNextSample(extractor)
          // Drains all output that is ready before feeding the next input.
          var outIdx = codec.dequeueOutputBuffer(info, 10_000)
          while (outIdx != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
              val f = codec.outputFormat
              val channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
              val sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
              // Assumes 16-bit PCM, the decoders' default output.
              bytesPerSecond = sampleRate * channels * 2
              main.post { listen(channels, sampleRate) }
            } else if (outIdx >= 0) {
              val bytes = ByteArray(info.size)
              val buf = codec.getOutputBuffer(outIdx)!!
              buf.position(info.offset)
              buf.get(bytes)
              codec.releaseOutputBuffer(outIdx, false)
              try {
                out.write(bytes)
              } catch (e: IOException) {
                // The read side is closed: the run has ended, or the recognizer failed and says so.
                return
              }
              written += bytes.size
              val share = if (durationUs > 0) (writtenUs().toFloat() / durationUs).coerceAtMost(1f) else 0f
              // One progress update per whole percent.
              if ((share * 100).toInt() > percent) {
                percent = (share * 100).toInt()
                main.post { if (!finished) progress(share) }
              }
              if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone = true
                break
              }
            }
            outIdx = codec.dequeueOutputBuffer(info, 10_000)
          }
        }
        codec.stop()
      } catch (e: Exception) {
        main.post { finish("Zvuk sa nepodarilo dekodovat") }
      } finally {
        codec?.release()
        extractor.release()
        // Closing the write side ends the recognizer's audio, and with it the session.
        out.close()
      }
    }

    private fun listen(channels: Int, sampleRate: Int) {
      if (finished) return
      status("recognizing")
      val r = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
      recognizer = r
      r.setRecognitionListener(this)
      r.startListening(
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
          .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
          .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
          .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, channels)
          .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, sampleRate)
          // The session lasts as long as the audio source.
          .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
      )
    }

    private fun finish(error: String?) {
      if (finished) return
      finished = true
      recognizer?.destroy()
      // Closing the read side also stops the decoding thread if it is still writing.
      pipe[0].close()
      if (error != null) fail(error)
      else {
        status("done")
        result(segments)
      }
    }

    override fun onSegmentResults(segmentResults: Bundle) {
      val text = segmentResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
      val endUs = writtenUs()
      // A segment without text (a pause) only moves the start of the next one.
      if (!text.isNullOrBlank()) segments += Segment(lastEndUs, endUs, text)
      lastEndUs = endUs
    }

    override fun onEndOfSegmentedSession() = finish(null)

    override fun onError(error: Int) = finish(
      when (error) {
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
          "Jazyk $language nie je v zariadeni k dispozicii"
        else -> "Rozpoznavanie reci zlyhalo (chyba $error)"
      }
    )

    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onResults(results: Bundle?) {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
  }
}
