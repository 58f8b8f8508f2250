package event

import actors.PigActor
import rs.core.log

/**
 * Carries the landscape's events, such as "rain", to the listeners subscribed to their type. A
 * sticky or persistent message is kept, and handed to later subscribers too, until its type is
 * cleared.
 */
class EventBus {
    interface EventListener {
        fun onEvent(e: Any)
    }

    /** Who sends a message: a figure of the landscape. */
    interface Sender {
        val actor: PigActor
    }

    class EventMessage(
        val type: String,
        val source: Sender? = null,
        val data: Any? = null,
        sticky: Boolean = false,
        persistent: Boolean = false
    ) {
        val kept = sticky || persistent
    }

    private val listeners = HashMap<String, MutableList<EventListener>>()
    private val kept = HashMap<String, EventMessage>()

    fun subscribe(type: String, listener: EventListener) {
        listeners.getOrPut(type) { mutableListOf() } += listener
        kept[type]?.let { listener.onEvent(it) }
    }

    fun unsubscribe(listener: EventListener) {
        listeners.values.forEach { it.remove(listener) }
    }

    fun post(message: EventMessage) {
        log("event ${message.type}" + (message.source?.let { " from ${it.actor.name}" } ?: ""))
        if (message.kept) kept[message.type] = message
        listeners[message.type]?.toList()?.forEach { it.onEvent(message) }
    }

    fun clearEvents(type: String) {
        kept.remove(type)
    }
}
