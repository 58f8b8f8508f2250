// Stand-in for the landscape engine's sound playback: the sounds are not here, so each one is
// logged by its name or number, and so is its stop.
package sound

import rs.core.log

class Sound(private val name: String) {
    fun stop() = log("sound $name stopped")
}

class SoundPlayer {
    val played = mutableListOf<String>()

    fun play(name: String): Sound {
        log("sound $name")
        played += name
        return Sound(name)
    }

    fun play(id: Int) = play("#$id")
}
