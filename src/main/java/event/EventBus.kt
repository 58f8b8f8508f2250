package event

import rs.core.log

/**
 * Carries the landscape's events, such as "rain", to the listeners subscribed to their type.
 */
class EventBus {
    interface EventListener {
        fun onEvent(e: Any)
    }

    class EventMessage(val type: String)

    private val listeners = HashMap<String, MutableList<EventListener>>()

    fun subscribe(type: String, listener: EventListener) {
        listeners.getOrPut(type) { mutableListOf() } += listener
    }

    fun unsubscribe(listener: EventListener) {
        listeners.values.forEach { it.remove(listener) }
    }

    fun post(message: EventMessage) {
        log("event ${message.type}")
        listeners[message.type]?.toList()?.forEach { it.onEvent(message) }
    }
}
