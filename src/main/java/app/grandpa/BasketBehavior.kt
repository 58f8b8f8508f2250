/*
 * Runs the grandpa mushroom-picking routine. onStart either places the body at path point 36 or
 * queues an entry sequence, then attaches the basket and subscribes to rain. Each planNextActions
 * call then either queues a random pluck animation and a short move, or, after rain or 120
 * seconds, queues the closing sequence. handleRainEvent and planNextActions share rainStarted.
 * onFinish undoes onStart's setup by detaching the basket and unsubscribing.
 */
package app.grandpa

import actors.PigActor
import emotion.Mood
import event.EventBus
import geom.Vector2
import script.AnimRequirement
import script.ClipRequirement
import script.ControllerRequirement
import script.DelayRequirement
import script.IdleRequirement
import script.MoveAction
import script.SoundRequirement
import util.WeightedPicker

class BasketBehavior(controller: ScriptController, actor: PigActor, private val mood: Mood, state: Int = 0) :
    BaseBehavior("grandpa_mushrooms", controller, actor, state), EventBus.EventListener {

    private var rainStarted = false
    private val animations =
        arrayOf(
            "pluck_the_mushroom/it_seemed",
            "pluck_the_mushroom/pluck_the_mushroom",
        )
    private var mushroomPos = Vector2(0f, 0f)
    /**
     * Computed once at construction, so later changes to timeScale() do not reach the two pluck
     * animations.
     */
    private var animSpeed = 1.0f / timeScale()
    private val pathIndex = 36

    companion object {}

    override fun animationSpeed(i: Int, name: String): Float {
        return if (animations.contains(name)) animSpeed else super.animationSpeed(i, name)
    }

    override fun onSkeletonReady() {
        super.onSkeletonReady()
        setItemAnimation("basket", "animation", 1.0f)
    }

    fun handleRainEvent(event: EventBus.EventMessage) {
        if (event.type == "rain") {
            // The ControllerRequirement is queued at once. The closing sequence itself is queued
            // by the next planNextActions call.
            rainStarted = true
            enqueue(ControllerRequirement::class)
        }
    }

    override fun walkTransition(walkAnim: String, turning: Boolean): String? {
        return when (walkAnim) {
            animations[0],
            animations[1],
                -> if (turning) "rotation/0" else null

            else -> super.walkTransition(walkAnim, turning)
        }
    }

    override fun onFinish() {
        super.onFinish()
        detachItem("basket")
        eventBus().unsubscribe(this)
    }

    override fun onStart() {
        mushroomPos = landscapePath().point(pathIndex).location()
        enqueue(IdleAction::class)
        enqueue(WalkAction::class)

        // With flag 1 the body is placed straight at the mushroom point, and no entry sequence is
        // queued.
        if (hasFlag(1)) {
            body.worldX = mushroomPos.toArray()[0]
            body.worldZ = mushroomPos.toArray()[1]
        } else {
            enqueue(ClipRequirement::class)
            enqueue(PlayS::class, 0)
            // Restore is queued only when the mood asks for rest and no rest has been taken yet.
            if (mood.needsRest() && !hasRested()) {
                enqueue(Restore::class)
            }
            enqueue(SoundRequirement::class, pathIndex)
        }
        setPersistent(true)
        attachItem(1, 1, "basket", null, 0f, 1f, Vector2(0f, -45f))
        super.onStart()
        eventBus().subscribe("rain", this)
    }

    override fun onEvent(e: Any) {
        handleRainEvent(e as EventBus.EventMessage)
    }

    override fun planNextActions() {
        if (rainStarted || elapsedSeconds() > 120f) {
            enqueue(SoundRequirement::class, 2)
            enqueue(ClipRequirement::class)
            enqueue(StopS::class)
            enqueue(IdleRequirement::class)
            setSpeedFactor(1f)
        } else {
            // The three equal weights give each outcome one chance in three. Result 0 queues no
            // animation.
            when (WeightedPicker(
                arrayOf(
                    Pair(1f, 0),
                    Pair(1f, 1),
                    Pair(1f, 2)
                )
            ).pick()) {
                1 -> enqueue(AnimRequirement::class, animations[0])
                2 -> enqueue(AnimRequirement::class, animations[1])
            }
            val distanceX = mushroomPos.toArray()[0] - currentPosition().toArray()[0]
            val headingLeft = body.direction == 2

            // Turns around when the mushroom lies behind the body, or more than 700 units ahead
            // while heading left. DirectionS gets 1 when heading left and 0 otherwise.
            if ((distanceX > 700f && headingLeft) || (distanceX < 0f && !headingLeft)) {
                enqueue(DirectionS::class, if (headingLeft) 1 else 0)
            } else {
                // Example: distanceX 200 while not heading left gives dx = -200 + 50 = -150. That
                // offset is passed to DelayRequirement before the offset move to point 36 at speed
                // factor 0.6.
                val dx = -distanceX + (if (headingLeft) -50 else 50)
                enqueue(DelayRequirement::class, dx, 0f)
                enqueue(MoveAction::class, pathIndex, MoveAction.MoveMode.MOVE_OFFSET)
                setSpeedFactor(.6f)
            }
        }
    }
}
