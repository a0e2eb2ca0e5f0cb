package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Provides the KType of String
internal object StringTypeProvider2 : () -> KType {
  /**
   * Non-null type. The result is the same as StringTypeProvider.
   */
  override fun invoke(): KType = typeOf<String>()
}
