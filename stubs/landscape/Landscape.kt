// Stand-in for the landscape engine's landscape: its view, its numbered points, path and routes,
// the seats of its bench, its lighting and player, read from the landscape's data file, its
// saved info, and its context with the season, the clock, the pig, the landscape's own figures
// (the tree, the well) and the container that shows the figures.
package landscape

import geom.Vector2
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.core.log
import prop.PropActor
import rs.lib.mp.pixi.DisplayObjectContainer
import skeleton.SpineActor

class ViewSize(private val width: Float) {
    fun getWidth() = width
}

/** The part of the view that figures walk in: its width. */
class WalkArea(val w: Float)

class SeasonInfo(val season: String)

class LandscapeView(val size: ViewSize, private val container: DisplayObjectContainer) {
    lateinit var landscape: Landscape
    val context: LandscapeContext
        get() = landscape.getContext()
    val walkArea = WalkArea(size.getWidth())
    val isDisposed = false
    val root: DisplayObjectContainer
        get() = container
    val spineObjects = mutableListOf<rs.lib.mp.spine.SpineObject>()

    fun getContentContainer() = container

    /** Lets the view light and cull the spine object with its own. */
    fun registerSpineObject(spineObject: rs.lib.mp.spine.SpineObject?) {
        spineObject?.let { spineObjects += it }
    }
}

class PathFactory {
    fun create(points: List<Int>) = points.toList()
}

class Season(private val id: String) {
    fun getId() = id
}

class Clock {
    fun now() = System.currentTimeMillis()
}

class Model(private var season: Season) {
    val clock = Clock()

    fun getSeason() = season

    fun setSeason(season: Season) {
        this.season = season
    }
}

open class LandscapeContext(private val routes: List<List<Int>>, figures: List<String>) {
    private val container = DisplayObjectContainer()
    private val pig = SpineActor("pig").also { container.addChild(it) }
    private val model = Model(Season("summer"))
    private val lightModel = Scene(Lighting())

    init {
        for (name in figures) container.addChild(SpineActor(name))
    }

    fun figure(name: String) = checkNotNull(container.getChildByName(name) as SpineActor?) { "no $name" }

    fun getModel() = model

    val seasonInfo: SeasonInfo
        get() = SeasonInfo(model.getSeason().getId())

    fun getLightModel() = lightModel

    val renderer: Scene
        get() = lightModel

    fun getPrimaryRoute() = routes[0]

    fun getSecondaryRoute() = routes[1]

    fun getPig() = pig

    fun getContainer() = container

    fun getPathFactory() = PathFactory()
}

/** Where each figure sits on the bench, along x from its middle. */
class Settings(private val seats: Map<String, Float>) {
    fun getOffsetFor(actor: SpineActor) = seats[actor.name] ?: 0f

    fun worldXOf(actor: SpineActor) = getOffsetFor(actor)

    fun xFor(actor: SpineActor) = getOffsetFor(actor)
}

/** The daylight, from 0 (night) to 1. */
class Lighting(var daylight: Float = 1f) {
    fun level() = daylight
}

class Scene(val lighting: Lighting) {
    /** Darkens the colour transform's red, green and blue to the light at that distance. */
    fun applyLighting(transform: FloatArray, distanceMeters: Float, kind: String) {
        val light = lighting.level() * (1f - (distanceMeters / 1000f).coerceIn(0f, 0.5f))
        for (i in 0..2) transform[i] *= light
    }

    fun applyLight(transform: FloatArray, distanceMeters: Float, kind: String) = applyLighting(transform, distanceMeters, kind)

    fun tint(transform: FloatArray, distanceMeters: Float, kind: String) = applyLighting(transform, distanceMeters, kind)
}

/** What the landscape keeps between its runs: a JSON object that scenes add to. */
class Info {
    private var customJson = JsonObject(emptyMap())

    fun getCustomJson() = customJson

    fun setCustomJson(json: JsonObject) {
        customJson = json
    }

    fun apply() = log("landscape info saved: $customJson")
}

class Player {
    /** Where the player looks from. */
    val position = Vector2(0f, 0f)
    var points = 0
        private set

    fun addPoints(n: Int) {
        points += n
        log("player gets $n points, $points in all")
    }
}

/**
 * A landscape read from its data file, with its context made by the given maker from the
 * landscape's routes and figure names.
 */
open class Landscape(
    resource: String,
    makeContext: (List<List<Int>>, List<String>) -> LandscapeContext = ::LandscapeContext
) {
    val basePath = resource.substringBeforeLast("/")
    private val context: LandscapeContext
    private val view: LandscapeView
    val points: PointMap
    val pages: List<Int>
    val settings: Settings
    var timeScale = 1f
    val routes: Routes
    val scene: Scene
        get() = context.getLightModel()
    val player = Player()
    val sceneRoot: DisplayObjectContainer
        get() = context.getContainer()
    private val info = Info()

    init {
        val text = checkNotNull(Landscape::class.java.getResource(resource)) { "no $resource" }.readText()
        val data = Json.parseToJsonElement(text).jsonObject
        fun ints(e: JsonElement) = e.jsonArray.map { it.jsonPrimitive.int }
        points = PointMap(
            data.getValue("points").jsonArray.map { pair ->
                val (x, z) = pair.jsonArray.map { it.jsonPrimitive.float }
                LandscapePoint(Vector2(x, z))
            },
            ints(data.getValue("path"))
        )
        context = makeContext(data.getValue("routes").jsonArray.map(::ints), data.getValue("figures").jsonArray.map { it.jsonPrimitive.content })
        view = LandscapeView(ViewSize(data.getValue("width").jsonPrimitive.float), context.getContainer()).also { it.landscape = this }
        pages = ints(data.getValue("pages"))
        settings = Settings(data.getValue("seats").jsonObject.mapValues { it.value.jsonPrimitive.float })
        routes = Routes(points, view.size.getWidth())
    }

    fun getInfo() = info

    fun getView() = view

    open fun getContext() = context

    /** One frame of the landscape: its figures' clips play on by the seconds. */
    fun update(dt: Float) = context.getContainer().update(dt)

    /** Shows the figure on the landscape. */
    fun add(actor: SpineActor) {
        sceneRoot.addChild(actor)
        actor.landscapeView = view
    }

    fun addProp(prop: PropActor) = prop.addTo(this, sceneRoot)

    fun removeProp(prop: PropActor) = prop.removeFrom(sceneRoot)
}
