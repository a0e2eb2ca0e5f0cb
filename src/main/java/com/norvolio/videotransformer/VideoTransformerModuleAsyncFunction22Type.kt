/*
 * Returns the reflected Kotlin type of String whenever it is invoked as a function.
 */
package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object VideoTransformerModuleAsyncFunction22Type : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String>()
}
