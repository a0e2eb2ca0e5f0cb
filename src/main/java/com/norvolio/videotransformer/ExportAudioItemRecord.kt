package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** A music or sound item on the timeline, played from inUs to outUs of its source. */
class ExportAudioItemRecord : Record {
    @Field var sourceUri: String = ""
    @Field var timelineStartUs: Long = 0L
    @Field var inUs: Long = 0L
    @Field var outUs: Long = 0L
    @Field var volume: Double = 1.0
    @Field var speed: Double = 1.0
    @Field var fadeInUs: Long = 0L
    @Field var fadeOutUs: Long = 0L
    @Field var gainSegments: List<GainSegmentRecord> = emptyList()
    @Field var reverb: Double = 0.0
}
