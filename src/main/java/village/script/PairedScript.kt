/*
 * Ties two actors together for a joint script. link clears both actors' link lists, links them to
 * each other, installs thinkingA and thinkingB as their think listeners and subscribes to their
 * events. It then resets and idles the actors that startMode selects. Any event from either actor
 * calls resolveLinks, which unpairs each actor whose tryRelease accepts its think function.
 * Subclasses set priority, which enforceZOrder uses to keep depth order.
 */
package village.script

import village.ScriptSpineBase
import action.Idle
import script.Script

abstract class PairedScript(
    private val first: ScriptSpineBase,
    private val second: ScriptSpineBase,
    private val startMode: StartMode
) {
    abstract fun thinkingA(spineActor: ScriptSpineBase)
    abstract fun thinkingB(spineActor: ScriptSpineBase)

    /**
     * DEFAULT makes enforceZOrder leave depths alone.
     */
    var priority: Order = Order.DEFAULT

    /**
     * For each actor that tryRelease accepts, its link to the partner is dropped and its state
     * reset; an active actor goes back to Idle.
     */
    fun resolveLinks() {
        // tryRelease gets the same function reference that link passed to setThinkListener.
        if (first.tryRelease(::thinkingA)) {
            first.links().remove(second)
            first.resetState()
            if (first.isActive) {
                first.setAction(Idle::class)
            }
        }
        if (second.tryRelease(::thinkingB)) {
            second.links().remove(first)
            second.resetState()
            if (second.isActive) {
                second.setAction(Idle::class)
            }
        }
    }

    fun link() {
        // Clearing drops any earlier partner, so after linking each actor lists only the other.
        first.links().clear()
        second.links().clear()
        first.links().add(second)
        second.links().add(first)
        first.setThinkListener(::thinkingA)
        second.setThinkListener(::thinkingB)
        first.events.add(::onFirstTriggered)
        second.events.add(::onSecondTriggered)
        when (startMode) {
            StartMode.BOTH -> {
                first.resetState()
                second.resetState()
                first.setAction(Idle::class)
                second.setAction(Idle::class)
            }
            StartMode.A -> {
                first.resetState()
                first.setAction(Idle::class)
            }
            StartMode.B -> {
                second.resetState()
                second.setAction(Idle::class)
            }
            // NONE links the actors but leaves their state and actions as they were.
            StartMode.NONE -> Unit
        }
    }

    private fun onFirstTriggered(event: Script.Event) {
        resolveLinks()
    }

    private fun onSecondTriggered(event: Script.Event) {
        resolveLinks()
    }

    // Keeps the preferred actor in front by at least 0.01 in world depth
    fun enforceZOrder() {
        when (priority) {
            Order.A_FIRST -> {
                val z1 = first.transform.worldZ
                val z2 = second.transform.worldZ
                // The first actor must sit at least 0.01 below the second. With z1 0.5 and z2
                // 0.505, the midpoint 0.5025 gives 0.4975 and 0.5075, a gap of exactly 0.01.
                if (z2 - z1 < 0.01f) {
                    val z = (z1 + z2) / 2
                    first.transform.worldZ = z - 0.005f
                    second.transform.worldZ = z + 0.005f
                }
            }
            Order.B_FIRST -> {
                val z1 = first.transform.worldZ
                val z2 = second.transform.worldZ
                // Mirror case: the second actor must sit at least 0.01 below the first, split
                // around the same midpoint.
                if (z1 - z2 < 0.01f) {
                    val z = (z1 + z2) / 2
                    first.transform.worldZ = z + 0.005f
                    second.transform.worldZ = z - 0.005f
                }
            }
            Order.DEFAULT -> Unit
        }
    }

    /**
     * Chooses which actors link() resets and sets to Idle.
     */
    enum class StartMode {
        BOTH, A, B, NONE
    }

    enum class Order {
        DEFAULT, A_FIRST, B_FIRST
    }
}
