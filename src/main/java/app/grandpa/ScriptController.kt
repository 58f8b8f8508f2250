package app.grandpa

import event.EventBus
import landscape.Landscape
import sound.SoundPlayer

/**
 * Gives the behaviours the landscape (its points, routes and pig), the event bus and the sound
 * player, and ticks the running behaviour; a finished behaviour is detached.
 */
class ScriptController(val landscape: Landscape) {
    val eventBus = EventBus()
    val sounds = SoundPlayer()
    var behavior: BaseBehavior? = null
        private set

    fun start(behavior: BaseBehavior) {
        this.behavior = behavior
        behavior.attach()
        behavior.onSkeletonReady()
    }

    fun tick(dt: Float) {
        val running = behavior ?: return
        running.update(dt)
        if (running.finished) {
            running.detach()
            behavior = null
        }
    }
}
