/*
 * Holds one keyframe from the JavaScript side: a time in microseconds and optional pose values,
 * where null leaves that channel to other keyframes.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class KeyframeRecord : Record {
    @Field var atUs: Long = 0L
    @Field var x: Double? = null
    @Field var y: Double? = null
    @Field var scale: Double? = null
    @Field var rotationDeg: Double? = null
    @Field var opacity: Double? = null
}
