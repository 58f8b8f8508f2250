package actions

import script.AnimRequirement

/** Plays the clip on the body, looping while the scene loops its clips, and waits for it to play once. */
class CueRequirement(animation: String) : AnimRequirement(animation) {
    override fun start() {
        // autoLoop is read once, here; changing it later leaves this clip as it is.
        behavior.playAnimation(0, animation, behavior.autoLoop)
    }
}
