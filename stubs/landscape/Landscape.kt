// Stand-in for the landscape engine's landscape: its view, its numbered points and routes, read
// from the landscape's data file, and its context with the pig and the container that shows the
// figures.
package landscape

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import geom.Vector2
import rs.lib.mp.pixi.DisplayObjectContainer
import skeleton.SpineActor

class ViewSize(private val width: Float) {
    fun getWidth() = width
}

class LandscapeView(val size: ViewSize)

class PathFactory {
    fun create(points: List<Int>) = points.toList()
}

class LandscapeContext(private val routes: List<List<Int>>) {
    private val container = DisplayObjectContainer()
    private val pig = SpineActor("pig").also { container.addChild(it) }

    fun getPrimaryRoute() = routes[0]

    fun getSecondaryRoute() = routes[1]

    fun getPig() = pig

    fun getContainer() = container

    fun getPathFactory() = PathFactory()
}

class Landscape(private val view: LandscapeView, val points: PointMap, private val context: LandscapeContext) {
    var timeScale = 1f

    fun getView() = view

    fun getContext() = context

    companion object {
        fun load(resource: String): Landscape {
            val text = checkNotNull(Landscape::class.java.getResource(resource)) { "no $resource" }.readText()
            val data = Json.parseToJsonElement(text).jsonObject
            val points = data.getValue("points").jsonArray.map { pair ->
                val (x, z) = pair.jsonArray.map { it.jsonPrimitive.float }
                LandscapePoint(Vector2(x, z))
            }
            val routes = data.getValue("routes").jsonArray.map { route -> route.jsonArray.map { it.jsonPrimitive.int } }
            val width = data.getValue("width").jsonPrimitive.float
            return Landscape(LandscapeView(ViewSize(width)), PointMap(points), LandscapeContext(routes))
        }
    }
}
