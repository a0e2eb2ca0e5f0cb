package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** A shape mask: normalized centre and size, feather, rotation; invert keeps the outside. */
class MaskRecord : Record {
    @Field var shape: String = "rect"
    @Field var x: Double = 0.5
    @Field var y: Double = 0.5
    @Field var width: Double = 1.0
    @Field var height: Double = 1.0
    @Field var feather: Double = 0.0
    @Field var rotationDeg: Double = 0.0
    @Field var invert: Boolean = false
}
