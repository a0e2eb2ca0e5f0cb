package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Provides the KType of String
internal object StringTypeProvider : () -> KType {
  /**
   * Non-null type. The result is the same as StringTypeProvider2.
   */
  override fun invoke(): KType = typeOf<String>()
}
