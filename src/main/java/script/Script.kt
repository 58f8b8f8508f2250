package script

import actors.PigActor

/**
 * What a figure does for a while, run on it by its actor until it ends.
 */
abstract class Script {
    /** Told when the script ends. */
    fun interface Listener {
        fun onScriptEnd(script: Script)
    }

    /** Something that happened to a scripted figure, such as its stop. */
    class Event(val type: String)

    protected lateinit var actor: PigActor
    var isEnded = false
        private set

    /**
     * The actor is set before onStart, so hooks may read it. Update must not run before start.
     */
    fun start(actor: PigActor) {
        this.actor = actor
        onStart()
    }

    open fun onStart() {
    }

    open fun update(dt: Float) {
    }

    fun end() {
        // Only raises the flag, which is never cleared.
        isEnded = true
    }
}
