// Stand-in for Expo's ReactActivityDelegateWrapper (expo-modules-core is not served as a build
// here): around React Native's delegate it starts the Expo host, which creates the app's modules,
// and ends them with the activity.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  lateinit var appContext: AppContext
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    appContext = AppContext(activity.applicationContext)
    delegate.onCreate(savedInstanceState)
  }

  override fun onDestroy() {
    appContext.destroy()
    delegate.onDestroy()
  }
}
