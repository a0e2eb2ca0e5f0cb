// Stand-in for React Native's ReactActivityDelegate (react-android is not served): it shows the
// root view, which stays empty since no JavaScript bundle ships.
package com.facebook.react

import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(protected val activity: ReactActivity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) = activity.setContentView(FrameLayout(activity))

  open fun onDestroy() {}
}
