package human

import actors.PigActor
import app.grandpa.BaseBehavior
import app.grandpa.ScriptController
import script.Action
import script.AnimRequirement

/**
 * A human visiting the village: he turns about and strikes his poses.
 */
class HumanActor(controller: ScriptController, actor: PigActor) : BaseBehavior("human", controller, actor, 0) {
    /** Turns to face the other way, when asked. */
    inner class Flip(private val flip: Boolean) : Action() {
        override fun start() {
            // Direction 2 becomes 1, and any other direction becomes 2. Flip(false) only
            // completes.
            if (flip) setFacing(if (actor.direction == 2) 1 else 2)
            complete()
        }
    }

    /** Plays his pose of the index and waits for its end. */
    inner class Pose(private val index: Int) : AnimRequirement("human/pose_$index") {
        override fun getName() = "pose($index)"
    }

    init {
        // Flip expects a Boolean as its first argument and Pose an Int. A wrong type throws when
        // the action is built.
        actionFactory.register(Flip::class) { Flip(it[0] as Boolean) }
        actionFactory.register(Pose::class) { Pose(it[0] as Int) }
    }
}
