package script

import app.grandpa.BaseBehavior

/**
 * One step of a scene: started once when it comes to the front of the queue, then updated each
 * tick until it completes.
 */
abstract class Action {
    lateinit var behavior: BaseBehavior
    var isDone = false
        private set

    open fun getName(): String = javaClass.simpleName

    open fun start() {
    }

    open fun update(dt: Float) {
    }

    fun complete() {
        isDone = true
    }
}
