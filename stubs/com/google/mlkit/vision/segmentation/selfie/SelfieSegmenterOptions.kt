// Stand-in for ML Kit's SelfieSegmenterOptions (segmentation-selfie is not served): the detector
// mode is kept; the stand-in segments single pictures and streams alike.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(val detectorMode: Int) {
  class Builder {
    private var detectorMode = STREAM_MODE

    fun setDetectorMode(detectorMode: Int) = apply { this.detectorMode = detectorMode }
    fun build() = SelfieSegmenterOptions(detectorMode)
  }

  companion object {
    const val STREAM_MODE = 1
    const val SINGLE_IMAGE_MODE = 2
  }
}
