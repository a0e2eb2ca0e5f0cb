package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Provides the KType of List<String>
internal object ListOfStringTypeProvider : () -> KType {
  /**
   * typeOf keeps the element type, so this is List<String>, not a bare List.
   */
  override fun invoke(): KType = typeOf<List<String>>()
}
