package app.grandpa

import actors.PigActor
import emotion.Mood
import script.DelayRequirement
import script.MoveAction

/**
 * Sets up a fixed, priority-2 behavior that always passes state 1 to its base. onStart places the
 * body at path point 23 and queues one offset move toward point 29, and planNextActions queues
 * nothing more.
 */
class TestbedBehavior(controller: ScriptController, actor: PigActor, mood: Mood, layerOrder: Int = 0) :
    BaseBehavior("grandpa_testbed", controller, actor, 1) {
    companion object

    private var sortOrder = 1

    override fun priority(): Int {
        return 2
    }

    override fun onStart() {
        enqueue(IdleAction::class)
        val position = landscapePath().point(23).location()
        body.worldX = position.toArray()[0]
        body.worldZ = position.toArray()[1]
        enqueue(DelayRequirement::class, -50, 0)
        enqueue(MoveAction::class, 29, MoveAction.MoveMode.MOVE_OFFSET)
        super.onStart()
    }

    override fun planNextActions() {

    }

    init {
        setFixed(true)
    }
}
