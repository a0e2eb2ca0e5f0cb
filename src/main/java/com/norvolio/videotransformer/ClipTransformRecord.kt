package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** A clip's static layout: offset in frame widths and heights, scale and rotation. */
class ClipTransformRecord : Record {
    @Field var x: Double = 0.0
    @Field var y: Double = 0.0
    @Field var scale: Double = 1.0
    @Field var rotationDeg: Double = 0.0
}
