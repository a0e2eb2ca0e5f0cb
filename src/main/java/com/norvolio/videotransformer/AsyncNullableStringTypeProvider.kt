package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Provides the KType of String?
internal object AsyncNullableStringTypeProvider : () -> KType {
  /**
   * typeOf keeps the nullable marker, so this type differs from plain String.
   */
  override fun invoke(): KType = typeOf<String?>()
}
