// Stand-in for the landscape engine's numbered points: the places the figures walk between.
package landscape

import geom.Vector2
import kotlin.math.abs

class LandscapePoint(private val position: Vector2) {
    fun location() = position.copy()

    fun getPosition() = position.copy()
}

class PointMap(private val points: List<LandscapePoint>) {
    fun point(i: Int) = points[i]

    fun getPoint(i: Int) = points[i]

    /** The position put on the ground: its z taken from the point nearest to it along x. */
    fun project(position: Vector2): Vector2 {
        val nearest = points.minBy { abs(it.location().x - position.x) }
        return Vector2(position.x, nearest.location().y)
    }
}
