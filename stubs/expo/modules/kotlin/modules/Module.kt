// Stand-in for Expo modules core's Module (expo-modules-core is not served as a build here): the
// host (AppContext) creates the module, reads its definition and passes its events on.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.eventListener(name, body)
}
