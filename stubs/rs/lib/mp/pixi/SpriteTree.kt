// Stand-in for the landscape engine's sprite tree: named sprites, each a container of named
// parts, read from the tree's file of { "sprite": ["part", ...] }. The art is not there, so each
// part is a blank placeholder.
package rs.lib.mp.pixi

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.core.task.Task

class SpriteTree(private val sprites: Map<String, DisplayObjectContainer>) {
    fun child(name: String): DisplayObject = checkNotNull(sprites[name]) { "no sprite $name" }
}

/** Loads the sprite tree at the path, at the scale. */
class SpriteTreeTask(private val context: Any?, private val path: String, private val scale: Int) : Task() {
    var tree: Any? = null
        private set

    override fun run() {
        val text = SpriteTreeTask::class.java.getResource("$path.json")?.readText() ?: return
        tree = SpriteTree(Json.parseToJsonElement(text).jsonObject.mapValues { (name, parts) ->
            DisplayObjectContainer(name).also { sprite ->
                parts.jsonArray.forEach { sprite.addChild(DisplayObject(it.jsonPrimitive.content)) }
            }
        })
        isSuccess = true
    }
}
