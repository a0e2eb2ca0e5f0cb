// Stand-in for Expo's SplashScreenManager (expo-splash-screen is not served as a build here): the
// activity starts in the splash theme of the manifest and goes on in the app's theme.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    val theme = activity.resources.getIdentifier("AppTheme", "style", activity.packageName)
    if (theme != 0) activity.setTheme(theme)
  }
}
