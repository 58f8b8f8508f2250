// Stand-in for the landscape engine's routes across the view: a straight road at the depth of a
// numbered point, from its start at the right edge of the view to its end at the left edge.
package landscape

import geom.Vector2
import random.RandomUtil

class Rect(val width: Float)

class Road(val startX: Float, val endX: Float, private val z: Float) {
    val rect = Rect(startX - endX)

    fun nearestPoint(p: Vector2) = Vector2(p.x.coerceIn(endX, startX), z)
}

class MapRoute(val path: Road)

class Routes(private val points: PointMap, private val width: Float) {
    /** The road through one of the given points, picked at random. */
    fun getRandomRoute(pointIds: List<Int>): MapRoute {
        val z = points.point(pointIds[RandomUtil.shared.nextInt(pointIds.size)]).location().y
        return MapRoute(Road(width, 0f, z))
    }
}
