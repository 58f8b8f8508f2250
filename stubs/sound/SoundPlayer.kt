// Stand-in for the landscape engine's sound playback: the sounds are not here, so each one is
// logged by name.
package sound

import rs.core.log

class SoundPlayer {
    fun play(name: String) = log("sound $name")
}
