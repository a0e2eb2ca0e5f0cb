package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** A particle or light effect (see ParticleOverlay) or the shake, in [startUs, endUs). */
class ExportEffectRecord : Record {
    @Field var effectId: String = ""
    @Field var intensity: Double = 1.0
    @Field var seed: Int = 0
    @Field var startUs: Long = 0L
    @Field var endUs: Long = 0L
    @Field var levels: List<Double>? = null
}
