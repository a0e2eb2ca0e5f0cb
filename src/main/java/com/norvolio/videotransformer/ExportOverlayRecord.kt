package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** A rendered text or sticker PNG shown over the video in [startUs, endUs); x and y are its normalized centre. */
class ExportOverlayRecord : Record {
    @Field var pngPath: String = ""
    @Field var startUs: Long = 0L
    @Field var endUs: Long = 0L
    @Field var x: Double = 0.5
    @Field var y: Double = 0.5
    @Field var rotationDeg: Double = 0.0
    @Field var scale: Double = 1.0
    @Field var opacity: Double = 1.0
    @Field var fadeInUs: Long = 0L
    @Field var fadeOutUs: Long = 0L
    @Field var popInUs: Long = 0L
    @Field var motion: OverlayMotionRecord? = null
    @Field var keyframes: List<KeyframeRecord>? = null
}
