// Stand-in for the landscape engine's display container: the actors it shows, at its own place
// on the screen.
package rs.lib.mp.pixi

import geom.Vector2
import skeleton.SpineActor

class DisplayObjectContainer(private val x: Float = 0f, private val y: Float = 0f) {
    private val children = mutableListOf<SpineActor>()

    fun addChild(child: SpineActor) {
        children += child
        child.parent = this
    }

    fun removeChild(child: SpineActor) {
        children -= child
        child.parent = null
    }

    fun getChildren(): List<SpineActor> = children

    /** Plays the clips of the actors it shows on by the seconds. */
    fun update(dt: Float) = children.toList().forEach { it.update(dt) }

    fun getChildByName(name: String) = children.firstOrNull { it.name == name }

    fun globalToLocal(global: Vector2) = Vector2(global.x - x, global.y - y)
}
