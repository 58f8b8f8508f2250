/*
 * Runs the grandpa mowing routine. onStart shows the mower and places or moves the body to a
 * random point 40 to 60 percent of the way from path point 0 toward point 2. planNextActions then
 * queues mowing passes, turning around once the body is more than 125 units from where the last
 * line began. MowAction pushes the body along x each tick at walkSpeed, which is nonzero only in a
 * window of the mow cycle; a pass stops at its distance, on rain or after 180 seconds.
 * BeginLineAction and MowAction record beginLinePos and passStart, which the planner and tick read
 * back.
 */
package app.grandpa

import actors.PigActor
import emotion.Mood
import event.EventBus
import geom.Vector2
import i5.p_2
import kotlin.math.sqrt
import script.Action
import script.AnimRequirement
import script.ClipRequirement
import script.DelayRequirement
import script.FinishRequirement
import script.IdleRequirement
import script.MoveAction
import script.ResetRequirement
import script.SoundRequirement
import script.WaitRequirement

class MowerBehavior(controller: ScriptController, actor: PigActor, private val mood: Mood, state: Int = 0) :
    BaseBehavior("grandpa_mow", controller, actor, state), EventBus.EventListener {
    companion object

    private val animations = arrayOf(
        "mow/mow",
        "mow/mow_start2",
        "mow/mow_finish2",
        "mow/rotation",
        "mow/mow_sweat",
        "mini_scene/forgot_something"
    )

    private var rainStarted = false
    private var mowerShown = false

    private var passStart = Vector2(0.0f, 0.0f)
    private var beginLinePos = Vector2(0.0f, 0.0f)

    /**
     * Refreshed every frame in onUpdate as the reciprocal of timeScale(). animationSpeed returns
     * it for every name in animations.
     */
    private var animSpeed = 1.0f

    inner class BeginLineAction : Action() {
        override fun getName() = "beginLine"

        override fun begin() {
            // Recorded so that planNextActions can measure how far the body has travelled along x
            // since this line began.
            beginLinePos = currentPosition()
            switchTo(FinishRequirement::class)
        }
    }

    inner class MowAction(private val mowDistance: Int) : Action() {
        override fun getName() = "mows($mowDistance)"

        override fun begin() {
            // Pass distance is measured on x only, from this point.
            passStart = currentPosition()
            playAnimation(0, animations[0], true)
        }

        override fun tick(dt: Float) {
            val direction = p_2.c(facing())
            val speed = walkSpeed()
            // When walkSpeed is 0, outside the stride window, a fixed 6.0 is used instead of
            // acceleration().
            val accel = if (speed > 0) acceleration() else 6.0f
            applyVelocity(Vector2(speed * direction, 0.0f), accel, dt)
            val distFromPassStart = Math.abs(body.worldX - passStart.toArray()[0])
            // Example: passStart x 300, worldX 452 and mowDistance 150 give 152 >= 150, so the
            // pass ends.
            if (rainStarted || elapsedSeconds() > 180.0f || distFromPassStart >= mowDistance) {
                switchTo(FinishRequirement::class)
            }
        }
    }

    inner class ShowMowerAction(private val visible: Boolean) : Action() {
        override fun getName() = "showMower"
        override fun begin() {
            setMowerVisible(visible)
            switchTo(FinishRequirement::class)
        }
    }

    /**
     * These factories must be registered before onStart or planNextActions queues the custom
     * actions.
     */
    init {
        setPersistent(true)
        // Custom actions
        actionFactories().register(BeginLineAction::class) { BeginLineAction() }
        // Each factory casts its first argument. Queueing ShowMowerAction or MowAction with
        // another argument type throws ClassCastException when the action is built.
        actionFactories().register(ShowMowerAction::class) { args -> ShowMowerAction(args[0] as Boolean) }
        actionFactories().register(MowAction::class) { args -> MowAction(args[0] as Int) }
    }

    /**
     * An interlude that onStart queues in one case in five. It ends with a WaitRequirement of 1000
     * after StopS.
     */
    private fun queueIdleActions() {
        enqueue(PlayS::class, 0)
        if (mood.needsRest() && !hasRested()) {
            enqueue(Restore::class)
        }
        enqueue(ResetRequirement::class)
        enqueue(AnimRequirement::class, animations[5])
        enqueue(DirectionS::class, 0)
        enqueue(ClipRequirement::class)
        enqueue(StopS::class)
        enqueue(WaitRequirement::class, 1000)
    }

    private fun setMowerVisible(visible: Boolean) {
        mowerShown = visible
        if (visible) {
            attachItem(0, 0, "mower", null, 0f, -1f, Vector2(-7.0f, 90.0f).rotate(-162.0f), Vector2(0.0f), 0f, -162f)
        } else {
            detachItem("mower")
        }
    }

    override fun transitionAnimations(cur: String, next: String): Array<String>? {
        return when (cur) {
            // Leaving mow_finish2 for a diagonal walk inserts a rotation_walk clip. Any other next
            // animation gets no transition.
            animations[2] -> when (next) {
                "walk/diagonal_walk_45" -> arrayOf("rotation_walk/0_to_45")
                "walk/diagonal_walk_from_45" -> arrayOf("rotation_walk/0_to_back45")
                else -> null
            }

            else -> super.transitionAnimations(cur, next)
        }
    }

    override fun animationSpeed(i: Int, name: String): Float {
        return if (animations.contains(name)) animSpeed else super.animationSpeed(i, name)
    }

    override fun onSkeletonReady() {
        super.onSkeletonReady()
        setItemAnimation("mower", "animation", 1.0f)
    }

    override fun walkTransition(walkAnim: String, turning: Boolean): String? {
        return when (walkAnim) {
            // While mowing or sweating, a turn plays mow/rotation. After mow_finish2 or
            // forgot_something, a turn plays rotation/0. With no turn, no transition is used.
            animations[0],
            animations[4] -> if (turning) animations[3] else null

            animations[2],
            animations[5] -> if (turning) "rotation/0" else null

            else -> super.walkTransition(walkAnim, turning)
        }
    }

    override fun walkSpeed(): Float {
        // With no current track, or no animation name, the speed stays 0.
        var speed = 0f
        val trackEntry = spineObject().state.getCurrent(0)
        if (trackEntry != null) {
            val anim = trackEntry.animationName
            if (anim != null) {
                // The fraction of the current loop, from 0 to under 1. For example, trackTime 1.4
                // of a 2.0 duration gives 0.7, inside the window, so the speed is 0.4 ×
                // baseWalkSpeed().
                val animCycle = (trackEntry.trackTime / trackEntry.trackDuration) % 1f
                speed = when (anim) {
                    // Outside the window the mow clip gives speed 0, so the body advances in steps
                    // rather than continuously.
                    animations[0] -> if (.59574468f <= animCycle && animCycle <= .85106383f) baseWalkSpeed() * .4f else 0f
                    else -> super.walkSpeed()
                }
            }
        }
        return speed
    }

    override fun mixDuration(cur: String, next: String): Float {
        return when {
            // From mow_finish2 the blend lasts 0.1; into mow_start2 there is no blend. The first
            // rule wins when both apply.
            cur == animations[2] -> .1f
            next == animations[1] -> 0f
            else -> super.mixDuration(cur, next)
        }
    }

    override fun onFinish() {
        super.onFinish()
        eventBus().unsubscribe(this)
        setMowerVisible(false)
    }

    fun handleRainEvent(event: EventBus.EventMessage) {
        if (event.type == "rain") {
            rainStarted = true
        }
    }

    override fun onStart() {
        // Uniform in [0.4, 0.6).
        val startFraction = .4f + .2f * random.nextFloat()
        val path = landscapePath()
        val startOffset =
            (path.point(0).location().minus(path.point(2).location())).times(startFraction)
        enqueue(IdleAction::class)
        enqueue(WalkAction::class)

        if (hasFlag(1)) {
            // This is point 0 moved the start fraction of the way toward point 2. Example: point 0
            // at (1000, 0), point 2 at (0, 0) and fraction 0.5 give an offset of (500, 0) and a
            // body at (500, 0).
            val point = path.point(0).location().minus(startOffset)
            body.worldX = point.toArray()[0]
            body.worldZ = point.toArray()[1]
            setPhase(2)
        } else {
            if (random.nextInt(5) == 0) {
                queueIdleActions()
            }
            enqueue(ShowMowerAction::class, true)
            enqueue(ClipRequirement::class)
            enqueue(PlayS::class, 0)
            if (mood.needsRest() && !hasRested()) {
                enqueue(Restore::class)
            }
            // The offset is negated so the move brings the body back from point 0 by startOffset.
            enqueue(DelayRequirement::class, startOffset.negate())
            enqueue(MoveAction::class, 0, MoveAction.MoveMode.MOVE_OFFSET)
            enqueue(DirectionS::class, 1)
        }
        super.onStart()
        eventBus().subscribe("rain", this)
    }

    override fun onUpdate(frameTime: Long) {
        // Updated before super.onUpdate so that animation speeds queried during the frame use the
        // current time scale.
        animSpeed = 1.0f / timeScale()
        super.onUpdate(frameTime)
    }

    override fun onEvent(e: Any) {
        handleRainEvent(e as EventBus.EventMessage)
    }

    override fun planNextActions() {
        // Only track 0 is checked.
        val alreadyMowing = currentAnimations()[0] == animations[0]
        val isLongSession = elapsedSeconds() > 180.0f

        if (rainStarted || isLongSession) {
            // The finish clip plays, the mower item is attached again, and then the closing
            // sequence runs.
            enqueue(AnimRequirement::class, animations[2])
            enqueue(ShowMowerAction::class, true)
            enqueue(SoundRequirement::class, 2)
            enqueue(ClipRequirement::class)
            enqueue(StopS::class)
            enqueue(IdleRequirement::class)
        } else {
            val breakRoll = random.nextFloat()
            // Example: tiredness 0.75 gives sqrt(0.25) = 0.5, a break in half the plans. Tiredness
            // 0 always takes one, since nextFloat stays below 1. Tiredness above 1 makes sqrt NaN,
            // so the comparison is false.
            val takeABreak = breakRoll < sqrt(1f - mood.tiredness())

            if (alreadyMowing) {
                val distFromBeginWorldX = body.worldX - beginLinePos.toArray()[0]
                // Example: beginLinePos x 100 and worldX 240 give 140 > 125, so the body turns
                // with DirectionS 0 and a fresh line starts. A value of -140 turns with DirectionS
                // 1.
                if (distFromBeginWorldX > 0f && Math.abs(distFromBeginWorldX) > 125f) {
                    if (takeABreak) {
                        enqueue(AnimRequirement::class, animations[4])
                    }
                    enqueue(DirectionS::class, 0)
                    enqueue(BeginLineAction::class)
                    enqueue(MowAction::class, 150)
                } else if (distFromBeginWorldX < 0f && Math.abs(distFromBeginWorldX) > 125f) {
                    if (takeABreak) {
                        enqueue(AnimRequirement::class, animations[4])
                    }
                    enqueue(DirectionS::class, 1)
                    enqueue(BeginLineAction::class)
                    enqueue(MowAction::class, 150)
                } else {
                    // Within 125 units of the line start the current direction is kept. A break
                    // splits the 150-unit pass into two 75-unit halves around the sweat clip.
                    if (takeABreak) {
                        enqueue(MowAction::class, 75)
                        enqueue(AnimRequirement::class, animations[4])
                        enqueue(MowAction::class, 75)
                    } else enqueue(MowAction::class, 150)
                }
            } else {
                // When the body is not yet mowing, the mower item is detached before mow_start2
                // plays. The line start is recorded after that clip.
                enqueue(ShowMowerAction::class, false)
                enqueue(AnimRequirement::class, animations[1])
                enqueue(BeginLineAction::class)
                if (takeABreak) {
                    enqueue(MowAction::class, 75)
                    enqueue(AnimRequirement::class, animations[4])
                    enqueue(MowAction::class, 75)
                } else enqueue(MowAction::class, 150)
            }
        }
    }
}
