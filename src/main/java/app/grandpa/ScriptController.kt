package app.grandpa

import landscape.PointMap

/**
 * Gives the behaviours the landscape's numbered points, and ticks the running behaviour.
 */
class ScriptController(val points: PointMap) {
    var behavior: BaseBehavior? = null
        private set

    fun start(behavior: BaseBehavior) {
        this.behavior = behavior
        behavior.attach()
    }

    fun tick(dt: Float) {
        behavior?.update(dt)
    }
}
