// Stand-in for the landscape engine's spine runtime: the clips playing on a skeleton's tracks.
// Each clip set is logged; a clip added behind another starts when that one completes, unless a
// new clip took the track meanwhile (as one set by the completion callback does).
package rs.lib.mp.spine

import rs.core.log

class SpineAnimationState(private val owner: String) {
    private val tracks = HashMap<Int, SpineTrackEntry>()
    private val queued = HashMap<Int, ArrayDeque<SpineTrackEntry>>()

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        queued.remove(track)
        return start(track, SpineTrackEntry(this, name, loop, 0f))
    }

    /** Adds the clip behind the track's clips, to start the delay in seconds after them. */
    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float = 0f): SpineTrackEntry {
        val entry = SpineTrackEntry(this, name, loop, delay)
        if (tracks[track] == null) return start(track, entry)
        return entry.also { queued.getOrPut(track) { ArrayDeque() }.add(it) }
    }

    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]

    fun clearTrack(track: Int) {
        tracks.remove(track)
        queued.remove(track)
    }

    fun clearTracks() {
        tracks.clear()
        queued.clear()
    }

    fun update(dt: Float) {
        for ((track, entry) in tracks.entries.toList()) {
            entry.advance(dt)
            val next = queued[track]?.takeIf { entry.isComplete && tracks[track] === entry }?.removeFirstOrNull()
            if (next != null) start(track, next)
        }
    }

    private fun start(track: Int, entry: SpineTrackEntry): SpineTrackEntry {
        log("$owner clip $track: ${entry.animationName}" + if (entry.loop) " (loop)" else "")
        tracks[track] = entry
        return entry
    }
}
