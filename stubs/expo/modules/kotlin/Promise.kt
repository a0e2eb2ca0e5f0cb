// Stand-in for Expo modules core's Promise (expo-modules-core is not served as a build here):
// the host hands one to each async function and is told once how it settled.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

class Promise(private val settle: (value: Any?, error: CodedException?) -> Unit) {
  fun resolve(value: Any?) = settle(value, null)

  fun reject(exception: CodedException) = settle(null, exception)
}
