// Stand-in for the landscape engine's sound playback: the sounds are not here, so each one is
// logged by its name or number.
package sound

import rs.core.log

class SoundPlayer {
    fun play(name: String) = log("sound $name")

    fun play(id: Int) = log("sound #$id")
}
