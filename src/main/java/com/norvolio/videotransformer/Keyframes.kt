/*
 * Computes a Pose at a given time by interpolating each of five channels on its own, so a keyframe
 * can set one channel without pinning the others. poseAt sorts the records by time once and calls
 * channel for each field.
 */
package com.norvolio.videotransformer

/**
 * Keyframed transform math: each channel is interpolated between its surrounding
 * keyframes with a smoothstep ease; keyframes lacking the channel are skipped.
 */
object Keyframes {

    /**
     * Smoothstep 3t²−2t³ after clamping: 0 and 1 at the ends, 0.5 at the midpoint, with zero slope
     * at both ends.
     */
    private fun ease(p: Double): Double {
        val tt = p.coerceIn(0.0, 1.0)
        return tt * tt * (3 - 2 * tt)
    }

    private fun channel(
        sorted: List<KeyframeRecord>,
        get: (KeyframeRecord) -> Double?,
        t: Long,
        fallback: Double,
    ): Double {
        // a ends as the last keyframe at or before t that sets this channel, and b as the first
        // one after t; the break is valid only because the list is sorted.
        var a: KeyframeRecord? = null
        var b: KeyframeRecord? = null
        for (f in sorted) {
            if (get(f) != null) {
                if (f.atUs > t) {
                    b = f
                    break
                } else {
                    a = f
                }
            }
        }
        if (a == null && b == null) return fallback
        // Before the first or after the last keyframe for this channel, the value holds constant.
        if (a == null) return get(b!!)!!
        if (b == null) return get(a)!!
        // Example: a at 0 with 0.0, b at 1000 with 10.0, and t=250 give p=0.25, eased to 0.15625,
        // so the result is 1.5625.
        val span = maxOf(1L, b.atUs - a.atUs)
        val tt = ease((t - a.atUs).toDouble() / span)
        return get(a)!! + (get(b)!! - get(a)!!) * tt
    }

    /** Transform pose for a render at local media time localUs. */
    fun poseAt(frames: List<KeyframeRecord>?, base: Pose, localUs: Long): Pose {
        // A null or empty list returns base unchanged; base also fills any channel that no
        // keyframe sets.
        if (frames.isNullOrEmpty()) return base
        val sorted = frames.sortedBy { it.atUs }
        return Pose(
            x = channel(sorted, { it.x }, localUs, base.x),
            y = channel(sorted, { it.y }, localUs, base.y),
            scale = channel(sorted, { it.scale }, localUs, base.scale),
            rotationDeg = channel(sorted, { it.rotationDeg }, localUs, base.rotationDeg),
            opacity = channel(sorted, { it.opacity }, localUs, base.opacity),
        )
    }
}
