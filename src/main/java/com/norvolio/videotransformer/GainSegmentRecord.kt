/*
 * Holds one gain step from the JavaScript side: a start and end time in microseconds, plus a gain
 * that defaults to 1.0.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class GainSegmentRecord : Record {
    @Field var startUs: Long = 0L
    @Field var endUs: Long = 0L
    @Field var gain: Double = 1.0
}
