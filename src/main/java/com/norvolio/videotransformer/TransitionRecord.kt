/*
 * Holds a transition's kind and its duration in microseconds, defaulting to "none" and zero.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class TransitionRecord : Record {
    @Field var kind: String = "none"
    @Field var durationUs: Long = 0L
}
