// Stand-in for the landscape engine's scripted actor: it runs one script at a time on a spine
// actor, each frame running the actor's queued work and the script, and tells the script's
// listener when the script ends.
package rs.lib.mp.gl.actor

import rs.core.log
import script.Script
import skeleton.SpineActor

open class GlActor(private val spine: SpineActor) {
    var currentScript: Script? = null
        private set
    private var listener: Script.Listener? = null

    val playing: Boolean
        get() = currentScript != null

    /** Nothing is queued for the actor's next frame. */
    val idle: Boolean
        get() = !spine.hasQueued()

    open fun setUp() {
    }

    /** Runs the script in place of the one running, whose listener is not told. */
    fun startScript(script: Script, listener: Script.Listener) {
        currentScript = script
        this.listener = listener
        log("${spine.name} starts ${script.javaClass.simpleName}")
        script.start(spine)
    }

    fun update(dt: Float) {
        spine.runQueued()
        val script = currentScript ?: return
        script.update(dt)
        if (!script.isEnded) return
        currentScript = null
        log("${spine.name} ends ${script.javaClass.simpleName}")
        listener?.onScriptEnd(script)
    }
}
