// Stand-in for the landscape engine's numbered points: the places the figures walk between, and
// the village path that links them in a loop.
package landscape

import geom.Vector2
import kotlin.math.abs

class PointMap(private val points: List<LandscapePoint>, private val loop: List<Int>) {
    fun point(i: Int) = points[i]

    fun getPoint(i: Int) = points[i]

    fun getNode(i: Int) = points[i]

    fun getSpot(i: Int) = points[i]

    fun get(i: Int) = points[i]

    fun node(i: Int) = points[i]

    /** The point nearest to the position. */
    fun nodeFor(position: Vector2) = points.minBy { it.location().minus(position).length() }

    /** The points met walking the given number of steps along the village path from the start. */
    fun path(start: Int, steps: Int): List<Int> {
        val from = loop.indexOf(start)
        return (0..steps).map { loop[(from + it) % loop.size] }
    }

    /** The position put on the ground: its z taken from the point nearest to it along x. */
    fun project(position: Vector2): Vector2 {
        val nearest = points.minBy { abs(it.location().x - position.x) }
        return Vector2(position.x, nearest.location().y)
    }
}
