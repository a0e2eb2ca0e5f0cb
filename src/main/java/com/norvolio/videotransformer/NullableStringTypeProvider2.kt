package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Provides the KType of String?
internal object NullableStringTypeProvider2 : () -> KType {
  /**
   * The type is nullable. The result is the same as the other String? providers.
   */
  override fun invoke(): KType = typeOf<String?>()
}
