/*
 * Supplies the KType for String, built with typeOf on each invocation.
 */
package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object KTypeOfString1 : () -> KType { override fun invoke(): KType = typeOf<String>() }
