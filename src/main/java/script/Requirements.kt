package script

/** Walks to the numbered point. */
open class SoundRequirement(pointId: Int) : MoveAction(pointId, MoveMode.MOVE)

/** Lets the clip on the body's track 0 play to its end. */
open class ClipRequirement : Action() {
    override fun update(dt: Float) {
        // A missing clip (null) also completes, so an empty track 0 never stalls the step.
        if (behavior.spineObject().state.getCurrent(0)?.isComplete != false) complete()
    }
}

/** Marks where the scene hands back to the controller's plan: completes at once. */
class ControllerRequirement : Action() {
    override fun start() {
        complete()
    }
}

/** What a finished action switches to: completes at once. */
open class FinishRequirement : Action() {
    override fun start() {
        complete()
    }
}

/**
 * Behaves exactly as FinishRequirement; only the class differs.
 */
class ReadyRequirement : FinishRequirement()

/** Puts the body back to its setup pose, with no clip on any track. */
open class ResetRequirement : Action() {
    override fun start() {
        behavior.resetAnimation()
        complete()
    }
}

/** Waits the given milliseconds. */
open class WaitRequirement(private val millis: Int) : Action() {
    private var waited = 0f

    override fun getName() = "wait($millis)"

    override fun update(dt: Float) {
        // dt is in seconds. With dt 0.1, wait(250) completes on the third tick, since 300 ≥ 250.
        waited += dt * 1000f
        if (waited >= millis) complete()
    }
}

/**
 * Plays the clip on the body, or adds it behind the clips playing, and waits for it to play
 * once; a pose loops if the scene lets it.
 */
open class AnimRequirement(protected val animation: String, private val pose: Boolean = false, private val add: Boolean = false) :
    ClipRequirement() {
    override fun getName() = "anim($animation)"

    override fun start() {
        // Loops only for a pose whose clip the behavior reports as loopable. Otherwise it plays
        // once.
        behavior.playAnimation(0, animation, pose && behavior.isLoopable(animation), add)
    }
}

class PoseRequirement(animation: String) : AnimRequirement(animation, true)

open class AnimateAction(animation: String) : AnimRequirement(animation)

/**
 * Moves the body along x to the target x (plus the offset's x when asked), at the walk speed,
 * while the scene's offset hook steers it in z.
 */
class TargetRequirement(private val x: Float, private val withOffset: Boolean) : Action() {
    override fun getName() = "target($x)"

    override fun start() {
        // Only x is replaced; the other coordinates stay where he stands.
        behavior.walkTarget = behavior.currentPosition().also { it.coords[0] = x + if (withOffset) behavior.moveOffset.x else 0f }
    }

    override fun update(dt: Float) {
        val actor = behavior.actor
        val gap = behavior.walkTarget.x - actor.worldX
        val step = behavior.walkSpeed() * dt
        // z is steered on every tick, including the one that completes.
        actor.worldZ += behavior.computeOffset() * dt
        // A zero gap keeps the facing he had.
        if (gap != 0f) actor.direction = if (gap < 0f) 2 else 1
        // With speed 100 and dt 0.1 the step is 10. A gap of 25 moves 10, then 10, then snaps the
        // last 5 and completes.
        if (Math.abs(gap) > step) actor.worldX += Math.signum(gap) * step else {
            actor.worldX = behavior.walkTarget.x
            complete()
        }
    }
}
