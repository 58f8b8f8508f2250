package script

import app.grandpa.BaseBehavior
import kotlin.reflect.KClass

/**
 * One step of a scene: started once when it comes to the front of the queue, then updated each
 * tick until it completes.
 */
abstract class Action {
    /**
     * Set before the action starts. Reading it earlier throws.
     */
    lateinit var behavior: BaseBehavior
    var isDone = false
        /**
         * Only complete sets this, and nothing resets it, so an action finishes once.
         */
        private set

    // The action's name, under each of the names the scenes give it.
    open val actionName: String
        get() = javaClass.simpleName

    open val key: String
        get() = actionName

    open fun describe() = key

    open fun label() = describe()

    /**
     * Each default falls back down the chain to the class's simple name, for example "Start" or
     * "ClipRequirement".
     */
    open fun getName(): String = label()

    // Start hooks, run in this order.
    open fun enter() {
    }

    open fun begin() {
    }

    open fun onStart() {
    }

    open fun start() {
    }

    // Tick hooks.
    open fun update(dt: Float) {
    }

    open fun tick(dt: Float) {
    }

    open fun onTick(t: Float) {
    }

    fun complete() {
        isDone = true
    }

    fun finish() = complete()

    /** Completes this action and runs one of the given class in its place. */
    fun switchTo(type: KClass<*>, vararg args: Any?) {
        // Completes first, then puts the new action at the queue front, so it runs before anything
        // already queued.
        complete()
        behavior.enqueueFirst(type, *args)
    }
}
