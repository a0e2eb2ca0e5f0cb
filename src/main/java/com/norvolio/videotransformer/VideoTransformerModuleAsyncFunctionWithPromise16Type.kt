/*
 * Returns the reflected Kotlin type of nullable String whenever invoked as a function.
 */
package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object VideoTransformerModuleAsyncFunctionWithPromise16Type : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String?>()
}
