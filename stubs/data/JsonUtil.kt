// Stand-in for the landscape engine's JSON helpers, on kotlinx-serialization's JsonObject.
package data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JsonUtil {
    fun toMutableMap(json: JsonObject): MutableMap<String, JsonElement> = json.toMutableMap()

    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }
}
