package village

import actors.PigActor
import kotlin.reflect.KClass
import script.Script

/**
 * A figure that a paired script can think for: it keeps its links to its partners, the think
 * listener that queues its next steps when it has none, and the listeners of its events.
 */
abstract class ScriptSpineBase {
    private val linked = mutableListOf<ScriptSpineBase>()
    /**
     * One think listener at a time. setThinkListener replaces any earlier one.
     */
    private var thinker: ((ScriptSpineBase) -> Unit)? = null
    val events = mutableListOf<(Script.Event) -> Unit>()

    abstract val isActive: Boolean
    abstract val transform: PigActor

    /** Queues a step of the class. */
    abstract fun setAction(type: KClass<*>)

    /** Queues a step of the class, with the value. */
    abstract fun setParam(type: KClass<*>, value: Any)

    /** Drops every step, current and queued. */
    abstract fun resetState()

    /** Whether steps are queued. */
    abstract fun hasSteps(): Boolean

    fun links() = linked

    fun setThinkListener(think: (ScriptSpineBase) -> Unit) {
        thinker = think
    }

    /** Lets go of the think listener if it is this one and no steps are left; true if so. */
    fun tryRelease(think: (ScriptSpineBase) -> Unit): Boolean {
        // Compared by reference, so only the same lambda instance releases. It never releases
        // while steps are queued.
        if (thinker != think || hasSteps()) return false
        thinker = null
        return true
    }

    /** The think listener queues the next steps; false when none thinks for the figure. */
    fun think(): Boolean {
        val think = thinker ?: return false
        // The listener gets this figure, to queue its steps on it.
        think(this)
        return true
    }

    /**
     * Iterates over a copy, so listeners may remove themselves during the trigger.
     */
    fun trigger(event: Script.Event) = events.toList().forEach { it(event) }
}
