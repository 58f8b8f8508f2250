package script

import geom.Vector2

/**
 * Walks to a numbered point of the landscape. The offset modes add the offset that the last
 * DelayRequirement set.
 */
class MoveAction(private val pointId: Int, mode: Enum<*>) : Action() {
    enum class MoveMode { MOVE, MOVE_OFFSET }

    enum class Kind { MOVE }

    private val withOffset = mode.name.startsWith("MOVE_OFFSET")
    private lateinit var target: Vector2

    override fun getName() = "move($pointId)"

    override fun start() {
        val point = behavior.landscapePath().point(pointId).location()
        target = if (withOffset) point.plus(behavior.moveOffset) else point
    }

    override fun update(dt: Float) {
        if (behavior.walkTowards(target, dt)) complete()
    }
}
