/*
 * Returns the reflected Kotlin type of the Expo Promise class when invoked as a function.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object VideoTransformerModuleAsyncFunction20Type : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Promise>()
}
