package script

/**
 * Closes the scene.
 */
class IdleRequirement : Action() {
    override fun start() {
        behavior.finish()
        complete()
    }
}
