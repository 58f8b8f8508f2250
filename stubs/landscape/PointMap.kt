// Stand-in for the landscape engine's numbered points: the places the figures walk between,
// read from a landscape's data file of [x, z] pairs.
package landscape

import geom.Vector2
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class LandscapePoint(private val position: Vector2) {
    fun location() = position.copy()

    fun getPosition() = position.copy()
}

class PointMap(private val points: List<LandscapePoint>) {
    fun point(i: Int) = points[i]

    fun getPoint(i: Int) = points[i]

    companion object {
        fun load(resource: String): PointMap {
            val text = checkNotNull(PointMap::class.java.getResource(resource)) { "no $resource" }.readText()
            return PointMap(Json.parseToJsonElement(text).jsonArray.map { pair ->
                val (x, z) = pair.jsonArray.map { it.jsonPrimitive.float }
                LandscapePoint(Vector2(x, z))
            })
        }
    }
}
