/*
 * Drives Grandpa skiing across a route: moveAlongPath places him near one end of the path and
 * queues a target at a road end, and onRequirementsDone repeats this on a freshly picked route.
 * Motion is tied to the ski clip on track 0: computeSpeed and computeOffset return forward and
 * sideways motion only inside frame windows of that clip, and updateRotation tilts him per clip.
 * Clips loop through startRunCycle, whose completion callback starts the next cycle while the
 * behavior is active. The beware_road and disappear events toggle roadWarning, which slows the
 * walk clip and changes its steering.
 */
package app.grandpa

import actors.PigActor
import event.EventBus.EventListener
import event.EventBus.EventMessage
import geom.Vector2
import math.DirectionUtil
import emotion.Mood
import rs.core.log
import script.DelayRequirement
import script.IdleRequirement
import script.TargetRequirement

/**
 * Behavior for Grandpa skiing along a route.
 */
class GrandpaSki(controller: ScriptController, actor: PigActor, mood: Mood, state: Int = 0) : BaseBehavior("grandpa_ski", controller, actor, state), EventListener {
    /**
     * Index order matters: computeSpeed, computeOffset and updateRotation tie their factors to
     * positions 0, 1 and 2.
     */
    private val walkAnims = arrayOf("ski/push2", "ski/walk2", "ski/walk")
    /**
     * Scales both clip playback in getAnimSpeed and the speeds in computeSpeed, so a larger
     * duration slows animation and travel together.
     */
    private val speedScale: Float = 1 / duration
    private var walkAnimIndex = 0
    private var roadWarning = false
    /**
     * Read by doStart and startRunCycle, so the run_through path only applies if setRouteName is
     * called before doStart.
     */
    private var routeName:String? = null

    init {
        speedFactor = 0.5f
        // The initial route comes from a fixed id list; doStart uses its width, and
        // onRequirementsDone replaces it.
        mapRoute = this.controller.routes.getRandomRoute(listOf(24, 5, 1, 21, 22))
        isStanding = false
    }

    private fun moveAlongPath(startX: Float) {
        val point = Vector2(startX, 0f)
        // The start side is compared against half the path width: with width 800, startX 800 is
        // past 400 and takes the reverse branch, while startX 0 takes the forward one.
        val halfLength = mapRoute.path.rect.width * 0.5f
        var isReverseDir = false
        if (startX > halfLength) isReverseDir = true
        // Five passes, each feeding the worldZ snapped in the previous pass back into
        // road.nearestPoint and setting screenX from startX converted into container space.
        for (i in 0..4) {
            val actorPoint = Vector2(actor.worldX, actor.worldZ)
            val onRoadPoint = road.nearestPoint(actorPoint)
            actor.worldZ = onRoadPoint.values[1]
            actor.screenX = container.globalToLocal(point).values[0]
        }
        // Both branches push the start 45 units off in opposite directions, use opposite delay
        // signs and target opposite road ends.
        if (isReverseDir) {
            actor.worldX += 45f
            setDirection(1)
            addRequirement(DelayRequirement::class, -50, 0)
            addRequirement(TargetRequirement::class, road.endX, true)
        } else {
            actor.worldX -= 45f
            setDirection(2)
            addRequirement(DelayRequirement::class, 50, 0)
            addRequirement(TargetRequirement::class, road.startX, true)
        }
        updateActor()
        updateRotation()
    }

    private fun updateRotation() {
        // The tilt is the sign of units times 0.4 times a per-clip factor: with sign 1, the push
        // clip gives 4.8 and the walk clip 2.0; transform value 2 is reset to 0.
        val degree = DirectionUtil.sign(units) * 0.8f * 0.5f
        transform.values[2] = 0f
        val factor = when (walkAnimIndex) {
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0f
        }
        transform.values[0] = degree * factor
    }

    private fun startRunCycle() {
        // run_through always uses the push clip with a count of 0 or 1, and either plays it once;
        // other routes run a random clip 2 to 4 times, since nextInt's upper bound is exclusive.
        if (routeName == "run_through") {
            walkAnimIndex = 0
            playWalkCycle(0, random.nextInt(2))
        } else {
            walkAnimIndex = random.nextInt(walkAnims.size)
            playWalkCycle(walkAnimIndex, random.nextInt(2, 5))
        }
    }

    private fun playWalkCycle(index: Int, count: Int) {
        val name = walkAnims[index]
        walkAnimIndex = index
        // Queues count-1 plays, and only the first passes false as the fourth argument; the last
        // play below owns the completion callback, so a count of 0 or 1 gives a single play.
        for (i in 0..count - 2) {
            playAnimation(0, name, false, i > 0)
        }
        val trackEntry = playAnimation(0, name, false, true)

        // Chains the next cycle from the last entry only and stops once the behavior is no longer
        // active.
        trackEntry.runOnComplete {
            if (this.isActive) {
                startRunCycle()
            }
        }
    }

    override fun getAnimSpeed(track: Int, name: String): Float {
        if (name in walkAnims) {
            return speedScale
        }
        return super.getAnimSpeed(track, name)
    }

    override fun computeSpeed(): Float {
        val trackEntry = this.animationState.getState().getCurrent(0) ?: return 0f
        val name = trackEntry.animationName
        val trackTime: Float = trackEntry.trackTime

        // frame ranges of the animations, at 30 frames per second
        if (name == walkAnims[0]) {
            // Frames 4 to 13 are track times of about 0.133 to 0.433 seconds; outside both windows
            // the speed is 0.
            val range1 = 4 / 30f..13 / 30f
            val range2 = 48 / 30f..60 / 30f
            if (range1.contains(trackTime) || range2.contains(trackTime)) {
                return 12f * speedScale
            }
            return 0f
        }

        if (name == walkAnims[1]) {
            val range1 = 4 / 30f..14 / 30f
            val range2 = 33 / 30f..44 / 30f
            if (range1.contains(trackTime) || range2.contains(trackTime)) {
                return 8f * speedScale
            }
            return 0f
        }

        if (name == walkAnims[2]) {
            val range1 = 10 / 30f..21 / 30f
            val range2 = 32 / 30f..46 / 30f
            if (range1.contains(trackTime) || range2.contains(trackTime)) {
                var factor = 1f
                // A road warning halves only the walk clip's speed.
                if (roadWarning) factor = 0.5f
                return 5 * speedScale * factor
            }
            return 0f
        }
        return super.computeSpeed()
    }

    override fun computeOffset():Float {
        val trackEntry = this.animationState.getState().getCurrent(0) ?: return 0f
        val name = trackEntry.animationName
        val trackTime: Float = trackEntry.trackTime

        // Only the walk clip steers; other clips use the base offset.
        if (name == walkAnims[2]) {
            val range1 = 10 / 30f..21 / 30f
            val range2 = 32 / 30f..43 / 30f
            val nearestPoint = road.nearestPoint(targetPoint())
            val steering = 0.1f
            var delta = 0f
            // Under a road warning the offset aims 20 units off the road's y value and ignores the
            // frame windows: a target y of 100 on a road y of 100 gives a delta of 2.
            if (roadWarning) {
                delta = (targetPoint().values[1] - nearestPoint.values[1] - 20) * -steering
            } else {
                // Otherwise a 0.1 pull toward the road is combined with a sway of -speedScale in
                // frames 10 to 21 and +speedScale in frames 32 to 43.
                delta = (targetPoint().values[1] - nearestPoint.values[1]) * steering
                if (range1.contains(trackTime)) {
                    return -1f * speedScale - delta
                } else if (range2.contains(trackTime)) {
                    return 1f * speedScale - delta
                } else return -delta
            }

            return delta
        }

        return super.computeOffset()
    }

    override fun onRequirementsDone() {
        // Each lap picks a new route from the controller's pages; a worldX above 0 starts from
        // that route's width, and anything else starts from 0.
        mapRoute = controller.routes.getRandomRoute(controller.pages)
        if (actor.worldX > 0) {
            moveAlongPath(mapRoute.path.rect.width)
        } else moveAlongPath(0f)

        addRequirement(IdleRequirement::class)
    }

    override fun doFinish() {
        super.doFinish()
        eventBus.unsubscribe(this)
    }

    override fun doStart() {
        addRequirement(IdleAction::class)
        // run_through always starts from 0, while other routes enter from a random side with even
        // odds.
        if (routeName == "run_through") {
            addRequirement(WalkAction::class)
            moveAlongPath(0f)
            addRequirement(IdleRequirement::class)
        } else {
            addRequirement(EnterAction::class)
            val r = random.nextInt(2)
            if (r == 0) moveAlongPath(0f)
            else if (r == 1) {
                moveAlongPath(mapRoute.path.rect.width)
            }
        }

        // The run cycle and tilt start after super.doStart, and the event subscriptions come last.
        super.doStart()
        startRunCycle()
        updateRotation()

        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("disappear", this)
    }

    override fun onTap(xp: Int): Boolean {
        actor.isVisible = true
        // Makes the actor visible and moves to its current world position; returning true reports
        // the tap as handled.
        moveTo(Vector2(actor.worldX, actor.worldZ))
        return true
    }

    fun setRouteName(routeName: String?) {
        this.routeName = routeName
    }

    override fun onEvent(event: Any) {
        handleStoryEvent(event as EventMessage)
    }

    fun handleStoryEvent(event: EventMessage) {
        if (isDebug) log("===" + actor.name + ".onEvent(" + event.type + ")")
        val eventName = event.type
        if (eventName == "beware_road") {
            roadWarning = true
            val trackEntry = trackEntries[0]
            // Detaching the current entry's listener keeps the old cycle from restarting; the four
            // walk plays then carry their own callback.
            trackEntry?.removeListener()
            playWalkCycle(2, 4)
        } else if (eventName == "disappear") {
            // checkNotNull throws IllegalStateException when a disappear event has no source.
            val source = checkNotNull(event.source)
            val actorName = source.actor.name
            if (actorName == "tractor") {
                // Only a disappearing tractor clears the warning, which restores full walk speed
                // and normal steering.
                roadWarning = false
            }
        }
    }

    companion object
}
