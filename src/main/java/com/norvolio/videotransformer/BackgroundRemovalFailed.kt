/*
 * An Expo coded exception with a message and an optional cause.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.exception.CodedException

internal class BackgroundRemovalFailed(message: String, cause: Throwable?) :
  CodedException(message, cause)
