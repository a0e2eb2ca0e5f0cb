/*
 * Returns the reflected Kotlin type of ExportSpecRecord whenever it is invoked as a function,
 * taking no arguments.
 */
package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object VideoTransformerModuleAsyncFunctionWithPromise10Type : Function0<KType> {
  override operator fun invoke(): KType = typeOf<ExportSpecRecord>()
}
