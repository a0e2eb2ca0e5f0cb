/*
 * Expo coded exception whose message includes the URI and keeps the cause.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.exception.CodedException

class ProbeFailed(uri: String, cause: Throwable?) :
    CodedException("Subor sa nepodarilo precitat: $uri", cause)
