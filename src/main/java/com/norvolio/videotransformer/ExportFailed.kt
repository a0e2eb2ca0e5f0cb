package com.norvolio.videotransformer

import expo.modules.kotlin.exception.CodedException

/**
 * Coded exception for a failed or cancelled export or person matte; the cause may be null.
 */
class ExportFailed(message: String, cause: Throwable?) : CodedException(message, cause)
