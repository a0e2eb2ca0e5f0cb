/*
 * Supplies the KType for Double, built with typeOf on each invocation.
 */
package com.norvolio.videotransformer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object KTypeOfDouble1 : () -> KType { override fun invoke(): KType = typeOf<Double>() }
