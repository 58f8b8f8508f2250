package script

import geom.Vector2

/**
 * Walks to a numbered point of the landscape, along the scene's path when the point is on it.
 * The offset modes add the offset that the last DelayRequirement set.
 */
open class MoveAction(private val pointId: Int, mode: Enum<*>) : Action() {
    enum class MoveMode { MOVE, MOVE_OFFSET }

    enum class Mode { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    enum class Kind { MOVE }

    enum class MoveType { MOVE, MOVE_OFFSET }

    /**
     * Decided by the enum value's name, so MOVE_OFFSET and MOVE_OFFSET_EXACT of any of these enums
     * add the offset.
     */
    private val withOffset = mode.name.startsWith("MOVE_OFFSET")
    private val targets = ArrayDeque<Vector2>()

    override fun getName() = "move($pointId)"

    fun getPointId() = pointId

    override fun start() {
        behavior.routeTo(pointId).mapTo(targets) { behavior.landscapePath().point(it).location() }
        // Only the last waypoint gets the offset. An empty route makes removeLast throw.
        if (withOffset) targets.addLast(targets.removeLast().plus(behavior.moveOffset))
    }

    override fun update(dt: Float) {
        // At most one waypoint is reached per tick.
        if (behavior.walkTowards(targets.first(), dt)) targets.removeFirst()
        if (targets.isEmpty()) complete()
    }
}
