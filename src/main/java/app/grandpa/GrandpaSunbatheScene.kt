/*
 * Runs a scripted scene in which the pig lies down at a random spot between path nodes and cycles
 * sunbathing poses, then ends with a pose and idle sequence after rain or 120 elapsed units.
 * initTasks picks the spot once and either places the actor there or queues the walk to it, then
 * queues the start pose. chooseNextTask reads the clip on track 0 to tell whether the pig lies on
 * its stomach and picks the next pose by weight. Rain only sets a flag that the next
 * chooseNextTask call acts on.
 */
package app.grandpa

import character.AnimationRequirement
import actors.PigActor
import event.EventBus.EventListener
import event.EventBus.EventMessage
import geom.Vector2
import script.ClipRequirement
import script.DelayRequirement
import script.IdleRequirement
import script.MoveAction
import script.PoseRequirement
import script.SoundRequirement
import util.WeightedRandom

class GrandpaSunbatheScene(controller: ScriptController, actor: PigActor, state: Int = 0) : BaseBehavior("grandpa_sunbathe", controller, actor, state), EventListener {
    private var rainStarted = false
    /**
     * Worked: a getLength() of 3 gives 0.25; getAnimSpeed applies it to all seven sunbathe clips.
     */
    private val sunbatheAnimSpeed = 0.75f / getLength()
    private val animNames = arrayOf(
        "sunbathe/start", "sunbathe/end", "sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2"
    )

    override fun getAnimSpeed(trackIndex: Int, name: String): Float {
        for (a in animNames) {
            if (a == name) {
                return sunbatheAnimSpeed
            }

        }
        return super.getAnimSpeed(trackIndex, name)
    }

    fun handleRainEvent(e: EventMessage) {
        if (e.type == "rain") {
            rainStarted = true
        }

    }

    /**
     * While the walk clip is "sunbathe/end", moving resolves to "rotation/0" and standing resolves
     * to null.
     */
    override fun resolveWalkAnim(walkAnim: String, moving: Boolean): String? {
        if (walkAnim == animNames[1]) {
            return if (moving) "rotation/0" else null
        }
        return super.resolveWalkAnim(walkAnim, moving)
    }

    override fun onDispose() {
        super.onDispose()
        eventBus.unsubscribe(this)
    }

    override fun initTasks() {
        var nodeIndex: Int
        var pos: Vector2
        var offset: Vector2
        // The fraction lies in 0.4 to 0.6, so the spot sits 40 to 60 percent of the way along the
        // chosen node pair's span.
        val fraction = 0.4f + getRandom().nextFloat() * 0.2f
        // Pick a random spot and the path node it is measured from
        when (getRandom().nextInt(3)) {
            0 -> {
                pos = getPathGraph().getNode(0).position
                // Worked: with fraction 0.5, node 0 at (0,0) and node 2 at (100,0), offset is
                // (-50,0) and the spot at node 0 minus offset is (50,0), halfway toward node 2.
                offset = pos.minus(getPathGraph().getNode(2).position).times(fraction)
                nodeIndex = 0
            }
            1 -> {
                pos = getPathGraph().getNode(1).position
                offset = pos.minus(getPathGraph().getNode(3).position).times(fraction)
                nodeIndex = 1
            }
            else -> {
                // This case has no node pair; it offsets from node 0 by a fixed vector, with x
                // scaled by fraction.
                offset = Vector2(50f * fraction, 100f)
                nodeIndex = 0
            }
        }

        addTask(IdleAction::class)
        addTask(TurnAction::class)
        if (this.isLevelActive(1)) {
            // The spot is the node position minus offset, in the same space as the offset given to
            // MoveAction below.
            pos = getPathGraph().getNode(nodeIndex).position.minus(offset)
            // The vector's first component becomes world X and its second becomes world Z.
            actor.setWorldX(pos.toArray()[0])
            actor.setWorldZ(pos.toArray()[1])
            // Direction 2 is set for both cases measured from node 0, including the fixed-offset
            // one.
            if (nodeIndex == 0) {
                setAnimDirection(2)
            }

        } else {
            addTask(ClipRequirement::class)
            addTask(AnimationRequirement.Loop::class, 0)
            // Starting from node 1, the actor first moves to node 3 before the delay and the
            // offset move.
            if (nodeIndex == 1) {
                addTask(MoveAction::class, 3, MoveAction.Mode.MOVE)
            }

            // The y of offset doubles as the start delay.
            addTask(DelayRequirement::class, offset.y)
            addTask(MoveAction::class, nodeIndex, MoveAction.Mode.MOVE_OFFSET)
        }

        addTask(PoseRequirement::class, animNames[0])
        super.initTasks()
        eventBus.subscribe("rain", this)
    }

    override fun onEvent(event: Any) {
        this.handleRainEvent(event as EventMessage)
    }

    /**
     * The stomach idle and both rotation clips play once rather than loop.
     */
    override fun isLoopable(baseAnim: String): Boolean {
        val oneShotPoses = arrayOf(animNames[4], animNames[5], animNames[6])
        if (baseAnim in oneShotPoses) {
            return false
        }
        return super.isLoopable(baseAnim)
    }

    override fun chooseNextTask() {
        val stomachPoses = arrayOf(animNames[4], animNames[5])
        // The pig counts as on its stomach while track 0 shows "sunbathe/idle_stomach" or
        // "sunbathe/rotation"; after "sunbathe/rotation2" it no longer does.
        val turnedOver = currentAnims[0] in stomachPoses
        if (rainStarted || this.getElapsed() > 120f) {
            if (turnedOver) {
                // A pig on its stomach rolls back with "sunbathe/rotation2" before the end pose.
                addTask(PoseRequirement::class, animNames[6])
            }

            addTask(PoseRequirement::class, animNames[1])
            addTask(SoundRequirement::class, 2)
            addTask(ClipRequirement::class)
            addTask(AnimationRequirement.Idle::class)
            addTask(IdleRequirement::class)
        } else if (turnedOver) {
            // Weights 3:1 give a 75 percent chance of staying on the stomach and 25 percent of
            // rolling back.
            if ((WeightedRandom(arrayOf(Pair(3f, 0), Pair(1f, 1))).pick() as Number).toInt() == 0) {
                addTask(PoseRequirement::class, animNames[4])
            } else {
                addTask(PoseRequirement::class, animNames[6])
            }

        } else {
            // Weights 2:2:1 give 40 percent for each back idle and 20 percent for rolling onto the
            // stomach.
            when ((WeightedRandom(arrayOf(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2))).pick() as Number).toInt()) {
                0 -> addTask(PoseRequirement::class, animNames[2])
                1 -> addTask(PoseRequirement::class, animNames[3])
                else -> addTask(PoseRequirement::class, animNames[5])
            }

        }

    }


    companion object
}
