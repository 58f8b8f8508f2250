/*
 * Plays one named animation through PlayRequirement. For "sleigh/idle" it also switches on random
 * forward playback and changes head weights.
 */
package app.grandpa

import action.PlayRequirement
import character.AnimationRequirement
import mood.MoodAnimations
import motion.Easing
import actors.PigActor

class GrandpaSingleAnimationScene(controller: ScriptController, actor: PigActor, private val animation: String, state: Int) : BaseBehavior("grandpa_single_animation", controller, actor, state) {
    private val animNames = arrayOf("sleigh/idle")

    override fun headWeight(headAnim: String): Float {
        if (animation == animNames[0]) {
            if (headAnim == MoodAnimations.names[1] || headAnim == "head")
                // Only during "sleigh/idle": the mood head animation at names[1], and "head", take
                // a weight from Easing.between(7f, 14f). Every other head animation takes weight
                // 1.
                return Easing.between(7f, 14f)
            return 1f
        }
        return super.headWeight(headAnim)
    }

    override fun queueActions() {
        addAction(IdleAction::class)
        addAction(WalkAction::class)
        addAction(PlayRequirement::class, animation, false, true, true)
        if (animation == animNames[0]) {
            // playRandom runs only for "sleigh/idle", after its PlayRequirement is queued.
            playRandom(AnimationRequirement.Mode.RANDOM_FORWARD)
        }
        super.queueActions()
    }

    override fun onComplete() {
    }
}
