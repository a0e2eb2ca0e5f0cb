/*
 * Bound service that takes one subject-removal request per incoming Message and answers through
 * the message's replyTo Messenger. The request carries uri and out strings. Messages are handled
 * on the main looper, where ML Kit is initialized before the work is handed to
 * BackgroundRemover.removeSubjectHere. Success replies carry ok, path, w, h and cropped; failures
 * carry ok = false and an error text, matching the keys SegmentationClient reads.
 */
package com.norvolio.videotransformer

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import com.google.mlkit.common.sdkinternal.MlKitContext

/**
 * Služba pre segmentáciu objektu cez BackgroundRemover;
 * požiadavka aj odpoveď idú cez Messenger.
 */
class SegmentationService : Service() {

    private val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        val replyTo = msg.replyTo
        // Missing strings become empty and are passed on unchanged.
        val uri = msg.data.getString("uri") ?: ""
        val out = msg.data.getString("out") ?: ""
        try {
            // Makes sure ML Kit's shared context exists before BackgroundRemover uses it.
            MlKitContext.initializeIfNeeded(applicationContext)
            BackgroundRemover.removeSubjectHere(
                applicationContext, uri, out,
                { r ->
                    send(replyTo, Bundle().apply {
                        putBoolean("ok", true)
                        putString("path", r.path)
                        putInt("w", r.width)
                        putInt("h", r.height)
                        putBoolean("cropped", r.cropped)
                    })
                },
                { e ->
                    send(replyTo, Bundle().apply {
                        putBoolean("ok", false)
                        // Falls back to the class name, so the client gets a concrete message
                        // instead of its generic text.
                        putString("error", e.message ?: e.javaClass.simpleName)
                    })
                }
            )
        } catch (t: Throwable) {
            send(replyTo, Bundle().apply {
                putBoolean("ok", false)
                putString("error", t.message ?: t.javaClass.simpleName)
            })
        }
        true
    })
    private val messenger = Messenger(handler)

    /**
     * Every binding gets the same Messenger, so all requests go through one handler.
     */
    override fun onBind(intent: Intent?): IBinder = messenger.binder

    /**
     * With no replyTo nothing is sent, and the client ends only by timeout or disconnect. Send
     * failures are only logged because the receiver may already be gone.
     */
    private fun send(reply: Messenger?, data: Bundle) {
        if (reply == null) return
        try {
            val m = Message.obtain()
            m.data = data
            reply.send(m)
        } catch (e: Exception) {
            Log.w("VideoTransformer", "segment: odpoved sa nedala poslat: ${e.message}")
        }
    }
}
