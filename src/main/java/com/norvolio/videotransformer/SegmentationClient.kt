/*
 * Runs one subject-removal request in SegmentationService over a bound Messenger and reports
 * exactly one outcome to either onDone or onError. Every way the request can end goes through
 * finish, and the AtomicBoolean shared by all of them lets only the first one act. Those endings
 * are a reply, the timeout, binder death, disconnect, a dead binding, a failed send or a failed
 * bind. finish also unbinds. Replies, the timeout and death notices are handled on the main
 * looper. Bind failures are reported synchronously on the caller's thread.
 */
package com.norvolio.videotransformer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Klient k SegmentationService — bind, poslanie prace cez Messenger, odpoveď.
 * Pád service = ProcessCrashed.
 */
object SegmentationClient {

    /**
     * Passed to onError when the service's binder dies, disconnects or its binding dies.
     */
    class ProcessCrashed : RuntimeException(
        "Modul Subject Segmentation spadol (samostatny proces)"
    )

    fun removeSubject(
        context: Context,
        uri: String,
        out: String,
        timeoutMs: Long = 90_000,
        onDone: (BackgroundRemover.Result) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        val finished = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        /**
         * Declared before the connection object exists because the callbacks need it. It is
         * assigned right after, before bindService can deliver any callback.
         */
        var conn: ServiceConnection? = null
        /**
         * Armed only after the request is sent, so it measures the wait for a reply, not the time
         * taken to bind.
         */
        val timeout = Runnable {
            finish(finished, conn, context) { onError(RuntimeException(
                "Segmentacia neodpovedala do ${timeoutMs / 1000} s")) }
        }

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                if (binder == null) {
                    finish(finished, conn, context) { onError(RuntimeException(
                        "Sluzba segmentacie sa nepripojila")) }
                    return
                }
                try {
                    // Death notices arrive on a binder thread; posting moves completion onto the
                    // main looper. If linking fails, the disconnect and binding-died callbacks
                    // remain the crash signal.
                    binder.linkToDeath({ handler.post {
                        finish(finished, conn, context) { onError(ProcessCrashed()) }
                    } }, 0)
                } catch (_: Exception) {}

                // Any reply first cancels the timeout, then completes with success or error.
                val replyHandler = Handler(
                    Looper.getMainLooper(),
                    Handler.Callback { msg ->
                        val b = msg.data
                        handler.removeCallbacks(timeout)
                        // The keys must match the ones SegmentationService writes. The path falls
                        // back to out, and a missing w or h reads as 0.
                        if (b.getBoolean("ok")) {
                            finish(finished, conn, context) { onDone(
                                BackgroundRemover.Result(
                                    b.getString("path") ?: out,
                                    b.getInt("w"),
                                    b.getInt("h"),
                                    b.getBoolean("cropped"),
                                )
                            ) }
                        } else {
                            finish(finished, conn, context) { onError(
                                RuntimeException(b.getString("error") ?: "segmentacia zlyhala")) }
                        }
                        // Returning true marks the message as handled.
                        true
                    }
                )
                try {
                    val service = Messenger(binder)
                    val req = Message.obtain()
                    req.data = Bundle().apply {
                        putString("uri", uri)
                        putString("out", out)
                    }
                    // replyTo tells the service which Messenger to answer through.
                    req.replyTo = Messenger(replyHandler)
                    service.send(req)
                    handler.postDelayed(timeout, timeoutMs)
                } catch (e: Exception) {
                    // A failed send completes with that exception, and finish unbinds.
                    finish(finished, conn, context) { onError(e) }
                }
            }

            // Once a reply or timeout has already finished the call, these callbacks do nothing.
            override fun onServiceDisconnected(name: ComponentName?) {
                handler.removeCallbacks(timeout)
                finish(finished, conn, context) { onError(ProcessCrashed()) }
            }

            override fun onBindingDied(name: ComponentName?) {
                handler.removeCallbacks(timeout)
                finish(finished, conn, context) { onError(ProcessCrashed()) }
            }
        }
        conn = connection
        /**
         * If bindService throws, conn is already set, so finish still tries to unbind and ignores
         * any error from that.
         */
        val started = try {
            context.bindService(
                Intent(context, SegmentationService::class.java),
                connection,
                Context.BIND_AUTO_CREATE,
            )
        } catch (e: Exception) {
            finish(finished, conn, context) { onError(e) }
            return
        }
        if (!started) finish(finished, conn, context) { onError(RuntimeException(
            "Sluzba segmentacie sa neda spustit")) }
    }

    /** Ukončí len raz: odviaže službu (ak je spojenie) a zavolá call. */
    private fun finish(
        finished: AtomicBoolean,
        conn: ServiceConnection?,
        context: Context,
        call: () -> Unit,
    ) {
        // compareAndSet lets only the first caller through. Unbinding happens before call, so the
        // service is released even if the callback throws.
        if (!finished.compareAndSet(false, true)) return
        try { if (conn != null) context.unbindService(conn) } catch (_: Exception) {}
        call()
    }
}
