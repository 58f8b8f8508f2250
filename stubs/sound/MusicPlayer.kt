// Stand-in for the landscape engine's music playback: the music is not here, so its start, its
// place and its stop are logged.
package sound

import rs.core.log

class MusicPlayer(private val name: String, loop: Boolean) {
    var x = 0f
        private set

    init {
        log("music $name" + if (loop) " (loop)" else "")
    }

    /** Plays from where the figure stands along x. */
    fun setPosition(x: Float) {
        this.x = x
    }

    fun stop() = log("music $name stopped")
}
