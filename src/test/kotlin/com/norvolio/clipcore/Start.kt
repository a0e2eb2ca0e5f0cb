package com.norvolio.clipcore

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (see README): Robolectric hosts the app, so it starts under JUnit. Kept out of the
 * default test run. `app` launches MainActivity; `call` also calls -Dfunction with -Dargs.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun app() {
    val activity = AppHost.launch()
    println("MainActivity started; modules created: ${AppHost.host(activity).modules.keys}")
  }

  @Test
  fun call() {
    val activity = AppHost.launch()
    val function = System.getProperty("function")
    println("MainActivity started; calling VideoTransformer.$function")
    val outcome = AppHost.call(activity, function, System.getProperty("args") ?: "[]")
    outcome.events.forEach { (name, body) -> println("event $name ${JSONObject.wrap(body)}") }
    val error = outcome.error
    when {
      !outcome.settled -> println("no answer: the promise did not settle within the time limit")
      error != null -> println("rejected ${error.code}: ${error.message}")
      else -> println("resolved ${JSONObject.wrap(outcome.value)}")
    }
  }
}
