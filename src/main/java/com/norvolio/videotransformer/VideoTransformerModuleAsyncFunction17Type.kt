/*
 * Returns the reflected Kotlin type of Int whenever it is invoked as a function.
 */
package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object VideoTransformerModuleAsyncFunction17Type : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Int>()
}
