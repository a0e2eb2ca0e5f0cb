package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** One drawn stroke: normalized points as x, y pairs, its width in the editor's canvas px, shown in [startUs, endUs). */
class ExportDrawingRecord : Record {
    @Field var points: List<Double> = emptyList()
    @Field var color: String = "#FFFFFF"
    @Field var width: Double = 8.0
    @Field var opacity: Double = 1.0
    @Field var startUs: Long = 0L
    @Field var endUs: Long = 0L
}
