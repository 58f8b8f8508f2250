// Stand-in for the landscape engine's spine runtime. The skeletons' art is not here, so a clip
// has no frames: it runs for a fixed default length, and each clip set is logged.
package rs.lib.mp.spine

import rs.core.log

const val DEFAULT_CLIP_SECONDS = 2f

class SpineTrackEntry(val animationName: String, val loop: Boolean) {
    var trackTime = 0f
    var trackDuration = DEFAULT_CLIP_SECONDS
    var timeScale = 1f
    val isComplete: Boolean
        get() = trackTime >= trackDuration
}

class SpineAnimationState(private val owner: String) {
    private val tracks = HashMap<Int, SpineTrackEntry>()

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        log("$owner clip $track: $name" + if (loop) " (loop)" else "")
        return SpineTrackEntry(name, loop).also { tracks[track] = it }
    }

    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]

    fun update(dt: Float) {
        for (entry in tracks.values) entry.trackTime += dt * entry.timeScale
    }
}

class SpineObject(owner: String) {
    val state = SpineAnimationState(owner)
}
