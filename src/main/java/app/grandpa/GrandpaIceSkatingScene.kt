/*
 * Drives a grandpa skating routine. In "jump" mode the actor is put in the "sport2" skin beside
 * path point 18 and the last skating clip starts partway through. In any other mode the actor
 * reaches point 18 and starts with "skates/start". Each time the action queue runs out, onComplete
 * queues either another skating clip or the closing sequence. SkateAction plays one clip,
 * unlooped, on track 0 and advances it by dt every update. getSpeedFor plays all six skating clips
 * at skateSpeed.
 */
package app.grandpa

import script.Action
import script.ClipRequirement
import script.IdleRequirement
import script.MoveAction
import character.AnimationRequirement
import emotion.Mood
import actors.PigActor

class GrandpaIceSkatingScene(controller: ScriptController, actor: PigActor, private val mood: Mood, state: Int = 0): BaseBehavior("grandpa_ice_skating", controller, actor, state) {
    private val animNames = arrayOf("skates/start", "skates/finish", "skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")
    private val skateSpeed = 1f/duration
    var mode: String = "jump"
    private var finished: Boolean = false

    init {
        // Lets addAction(SkateAction::class, n) build the action from its first argument cast to
        // Int, so a non-Int argument throws ClassCastException.
        actionFactory.register(SkateAction::class) { SkateAction(it[0] as Int) }
    }

    override fun getSpeedFor(track: Int, animation: String): Float {
        // Only clip names in animNames get skateSpeed; every other clip keeps the base class
        // speed.
        return if (animation in animNames) skateSpeed else super.getSpeedFor(track, animation)
    }

    override fun activate(v: Action) {
        spineObject.useCulling = true
        super.activate(v)
    }

    override fun queueActions() {
        if (mode == "jump") {
            super.queueActions()
            addAction(IdleAction::class)
            resetSkin()
            spineObject.skeleton.setSkin("sport2")
            spineObject.skeleton.setToSetupPose()
            walkMode = true
            // The actor is offset 80 in x and 50 in z from point 18 so the jump clip plays beside
            // the path.
            val p = pathSource.point(18).copy()
            view.worldX = p.x + 80
            view.worldZ = p.y + 50
            val e = playAnim(0, animNames[5], false)
            spineObject.useCulling = false
            layer = 1
            looping = false
            // Skips 220/30 ≈ 7.33 seconds into the clip. checkNotNull throws if playAnim returned
            // no entry.
            checkNotNull(e).trackTime = 220f/30f
        }
        else {
            addAction(IdleAction::class)
            addAction(WalkAction::class)
            // When isStarted(1) holds, the actor is placed straight on point 18. Otherwise it
            // walks there by way of point 3 while holding the clip and the animation.
            if (isStarted(1)) {
                val p = pathSource.point(18).copy()
                view.worldX = p.x
                view.worldZ = p.y
            }
            else {
                addAction(ClipRequirement::class)
                addAction(AnimationRequirement.Hold::class, 0)
                addAction(MoveAction::class, 3, MoveAction.Mode.MOVE)
                addAction(MoveAction::class, 18, MoveAction.Mode.MOVE)
            }
            // Index 0 is "skates/start", queued before the base actions so the routine opens with
            // it.
            addAction(SkateAction::class, 0)
            super.queueActions()
        }
    }

    override fun onComplete() {
        // Skating ends after "skates/finish" (index 1) once finished is set or time passes 180.
        // The actor then walks to point 2 and releases the clip.
        if (finished || time > 180) {
            addAction(SkateAction::class, 1)
            addAction(MoveAction::class, HOME, MoveAction.Mode.MOVE)
            addAction(ClipRequirement::class)
            addAction(AnimationRequirement.Release::class)
            addAction(IdleRequirement::class)
            return
        }
        // If the routine has not ended, another skating clip is chained, with its index drawn by
        // rng.range from 2 to 6.
        addAction(SkateAction::class, rng.range(2, 6))
    }

    inner class SkateAction(private val index: Int): Action() {
        override val actionName: String = "action($index)"

        override fun enter() {
            playAnim(0, animNames[index], false)
            spineObject.useCulling = false
            layer = 1
            looping = false
        }

        override fun update(dt: Float) {
            advanceTrack(0, dt)
        }
    }
}
