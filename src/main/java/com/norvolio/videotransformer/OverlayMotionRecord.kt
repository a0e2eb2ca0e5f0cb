package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** The pose an overlay moves to over durationUs from its start. */
class OverlayMotionRecord : Record {
    @Field var x: Double = 0.5
    @Field var y: Double = 0.5
    @Field var scale: Double = 1.0
    @Field var rotationDeg: Double = 0.0
    @Field var durationUs: Long = 0L
}
