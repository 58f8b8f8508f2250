// Stand-in for the landscape engine's prop: a preloaded, shown figure of the landscape, built on
// named nodes. The landscape runs its lifecycle: init, preload, display object, setup, show and
// colorize, and on removal, removed.
package prop

import landscape.Landscape
import landscape.Lighting
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

open class PropActor(val name: String, val scale: Float) {
    /** A named place on the prop, where things are attached. */
    inner class Node(val name: String) {
        private val attached = mutableListOf<DisplayObject>()

        fun attach(child: DisplayObject) {
            attached += child
            displayRoot().addChild(child)
        }

        /** What is attached here moves to the sprite shown now. */
        fun follow() = attached.filter { it.parent !== displayRoot() }.forEach {
            it.parent?.removeChild(it)
            displayRoot().addChild(it)
        }
    }

    inner class NodeBuilder {
        val nodes = mutableListOf<Node>()

        fun node(name: String) = Node(name).also { nodes += it }

        fun add(name: String) = node(name)
    }

    private lateinit var landscape: Landscape
    private val builder = NodeBuilder()
    val actions = mutableListOf<Any>()
    var displayObject: DisplayObjectContainer? = null
    var isPlayable = true

    fun getLandscape() = landscape

    fun nodeBuilder() = builder

    fun displayRoot() = checkNotNull(displayObject) { "$name is not shown" }

    fun addAction(action: Any) {
        actions += action
    }

    fun currentSeason() = landscape.getContext().getModel().getSeason().getId()

    fun colorTarget() = name

    fun colorSource(): Lighting = landscape.scene.lighting

    fun preloadContext() = landscape

    fun beginUpdate() {
    }

    /** What the prop shows changed: it is logged, its nodes follow it, and it is colorized anew. */
    fun endUpdate(shown: DisplayObject) {
        log("$name shows ${shown.name}")
        builder.nodes.forEach { it.follow() }
        onColorize(null, null, false)
    }

    open fun onInit() {
    }

    open fun createPreloadTask() = Task()

    open fun onPreloaded(event: Task) {
    }

    open fun createDisplayObject(): DisplayObject? = displayObject

    open fun onSetup() {
    }

    open fun onShow() {
    }

    open fun onColorize(mask: FloatArray?, effects: FloatArray?, updatePreview: Boolean) {
    }

    open fun onRemoved() {
    }

    /** The landscape adds the prop: its lifecycle runs, and what it shows goes on the landscape. */
    fun addTo(landscape: Landscape, root: DisplayObjectContainer) {
        this.landscape = landscape
        onInit()
        val task = createPreloadTask()
        task.run()
        onPreloaded(task)
        createDisplayObject()?.let { root.addChild(it) }
        onSetup()
        onShow()
        onColorize(null, null, false)
    }

    fun removeFrom(root: DisplayObjectContainer) {
        onRemoved()
        displayObject?.parent?.let { root.removeChild(it) }
    }
}
