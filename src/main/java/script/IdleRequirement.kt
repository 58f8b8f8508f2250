package script

/**
 * Closes the scene.
 */
open class IdleRequirement : Action() {
    override fun start() {
        // The scene is closed before this action is marked done.
        behavior.close()
        complete()
    }
}
