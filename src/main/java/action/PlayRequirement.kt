package action

import app.grandpa.random
import character.AnimationRequirement
import rs.lib.mp.spine.SpineTrackEntry
import script.Action

/**
 * Plays one clip on the body, in the mode the scene asked for with playRandom; headMoves lets the
 * head play its mood clips meanwhile, and hold keeps the scene on this clip once it has played.
 */
class PlayRequirement(
    private val animation: String,
    private val loop: Boolean,
    private val headMoves: Boolean,
    private val hold: Boolean
) : Action() {
    private lateinit var clip: SpineTrackEntry

    override fun getName() = "play($animation)"

    override fun start() {
        clip = behavior.playAnimation(0, animation, loop)
        // A random start point keeps repeated plays out of step: a 2 s clip starts anywhere within
        // its 2 s.
        if (behavior.playMode == AnimationRequirement.Mode.RANDOM_FORWARD) {
            clip.trackTime = behavior.random.nextFloat() * clip.trackDuration
        }
        behavior.headMoves = headMoves
    }

    override fun update(dt: Float) {
        // With hold set, the action never completes on its own; another action must move the scene
        // on.
        if (!hold && clip.isComplete) complete()
    }
}
