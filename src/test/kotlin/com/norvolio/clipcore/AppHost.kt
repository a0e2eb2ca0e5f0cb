package com.norvolio.clipcore

import android.content.ComponentName
import android.os.Looper
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.norvolio.videotransformer.SegmentationService
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app under Robolectric as Android would, and calls the module that its host created. */
object AppHost {
  class Outcome(val events: List<Pair<String, Map<String, Any?>?>>, val settled: Boolean, val value: Any?, val error: CodedException?)

  fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // On Android the manifest's MlKitInitProvider initialises ML Kit as the process starts; Robolectric
    // creates no providers, and ML Kit's context outlives one test, so it is initialised if needed.
    MlKitContext.initializeIfNeeded(app)
    // Android hands bindService the service's binder; Robolectric does it when told which one.
    val service = Robolectric.setupService(SegmentationService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(
      ComponentName(app, SegmentationService::class.java), service.onBind(null))
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  fun host(activity: MainActivity): AppContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext

  /**
   * Calls [function] with [args] (a JSON array) and idles the main looper until the promise settles,
   * running [onStep] before each idle step.
   */
  fun call(
    activity: MainActivity, function: String, args: String, limit: Duration = Duration.ofMinutes(2),
    onStep: () -> Unit = {},
  ): Outcome {
    val host = host(activity)
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    host.eventListener = { name, body -> events += name to body }
    var settled = false
    var value: Any? = null
    var error: CodedException? = null
    host.callFunction("VideoTransformer", function, JSONArray(args), Promise { v, e ->
      settled = true
      value = v
      error = e
    })
    val looper = shadowOf(Looper.getMainLooper())
    var waited = Duration.ZERO
    // Play services and binder replies come from threads of their own, so real time passes too.
    while (!settled && waited < limit) {
      onStep()
      looper.idleFor(STEP)
      Thread.sleep(2)
      waited += STEP
    }
    return Outcome(events, settled, value, error)
  }

  private val STEP = Duration.ofMillis(50)
}
