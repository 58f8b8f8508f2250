package script

import geom.Vector2

/**
 * Sets the offset that the next offset move adds to its point.
 */
open class DelayRequirement(private val offset: Vector2) : Action() {
    override fun getName() = "offset$offset"

    override fun start() {
        // Written into the behavior's shared offset, which every later offset move uses until it
        // is set again.
        behavior.moveOffset.coords[0] = offset.x
        behavior.moveOffset.coords[1] = offset.y
        complete()
    }
}
