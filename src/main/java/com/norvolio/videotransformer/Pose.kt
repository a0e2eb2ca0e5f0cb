/*
 * Holds position, scale, rotation in degrees and opacity, with value equality.
 */
package com.norvolio.videotransformer

data class Pose(
    val x: Double,
    val y: Double,
    val scale: Double,
    val rotationDeg: Double,
    val opacity: Double,
)
