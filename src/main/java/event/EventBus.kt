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

    /** An event of a type, under each of the names the scenes give it. */
    open class Event(private val id: String) {
        @get:JvmName("typeName")
        val type: String
            get() = id

        @get:JvmName("nameOfType")
        val name: String
            get() = id

        fun getType() = id

        fun getName() = id

        fun getId() = id
    }

    /** An event from a sender, with a value; isGlobal messages go to every landscape. */
    class EventMessage(
        type: String,
        val source: Sender? = null,
        val data: Any? = null,
        sticky: Boolean = false,
        persistent: Boolean = false,
        val isGlobal: Boolean = false
    ) : Event(type) {
        /**
         * Sticky and persistent are treated alike: either one keeps the message.
         */
        val kept = sticky || persistent
        val target: Sender?
            get() = source

        fun getSender() = source

        /**
         * Only for messages whose data is an Int. Null or any other data throws
         * ClassCastException.
         */
        fun getValue() = data as Int
    }

    private val listeners = HashMap<String, MutableList<EventListener>>()
    private val everything = mutableListOf<EventListener>()
    private val kept = HashMap<String, EventMessage>()

    fun subscribe(type: String, listener: EventListener) {
        // Subscribing twice adds the listener twice. Post still calls it once, because post
        // removes duplicates.
        listeners.getOrPut(type) { mutableListOf() } += listener
        // A kept message of the type is replayed to the new subscriber at once, before any later
        // post.
        kept[type]?.let { listener.onEvent(it) }
    }

    fun addListener(type: String, listener: EventListener) = subscribe(type, listener)

    /** Subscribes the listener to every type. */
    fun register(listener: EventListener) {
        // Listeners registered this way are not handed kept messages.
        everything += listener
    }

    fun unsubscribe(listener: EventListener) {
        // Removes one occurrence from each type's list, so a listener subscribed twice to a type
        // stays once.
        listeners.values.forEach { it.remove(listener) }
        everything.remove(listener)
    }

    fun removeListener(listener: EventListener) = unsubscribe(listener)

    /**
     * Delivery goes over a freshly built list, so listeners that subscribe or unsubscribe
     * meanwhile do not disturb it. A listener both registered and subscribed hears the message
     * once.
     */
    fun post(message: EventMessage) {
        log("event ${message.type}" + (message.source?.let { " from ${it.actor.name}" } ?: "") + (message.data?.let { ": $it" } ?: ""))
        // Stored before delivery, and a later kept message of the same type replaces it. Only one
        // is kept per type.
        if (message.kept) kept[message.type] = message
        ((listeners[message.type] ?: emptyList()) + everything).distinct().forEach { it.onEvent(message) }
    }

    fun dispatch(message: EventMessage) = post(message)

    fun clearEvents(type: String) {
        // This only stops replay to later subscribers. Listeners that already heard the message
        // are unaffected.
        kept.remove(type)
    }

    fun cancel(type: String) = clearEvents(type)
}
