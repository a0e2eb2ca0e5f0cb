package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** A colour look-up table (a 512x512 PNG of 8x8 tiles) applied at strength 0..1. */
class ExportLutRecord : Record {
    @Field var path: String = ""
    @Field var strength: Double = 1.0
}
