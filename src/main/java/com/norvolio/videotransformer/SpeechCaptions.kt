package com.norvolio.videotransformer

import android.content.Context

// PLACEHOLDER for compile only: being written.
object SpeechCaptions {
    class Segment(val startUs: Long, val endUs: Long, val text: String)

    fun transcribe(
        context: Context, uri: String, language: String,
        onProgress: (Float) -> Unit, onSegments: (List<Segment>) -> Unit,
        onError: (String) -> Unit, onStatus: (String) -> Unit,
    ) = onError("TODO")

    fun languages(context: Context, onResult: (List<String>, List<String>) -> Unit) = onResult(emptyList(), emptyList())
}
