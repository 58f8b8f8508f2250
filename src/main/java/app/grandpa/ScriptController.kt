package app.grandpa

import event.EventBus
import landscape.Landscape
import rs.lib.mp.spine.SpineObject
import sound.SoundPlayer

/**
 * Gives the behaviours the landscape (its points, routes, bench seats and player), the house
 * door's animations, the event bus and the sound player, and ticks the landscape and the running
 * behaviour; a finished behaviour is detached.
 */
class ScriptController(val landscape: Landscape) {
    val eventBus = EventBus()
    val sounds = SoundPlayer()
    val animations = DoorAnimations()
    val world = World(landscape)
    val routes
        get() = landscape.routes
    val player
        get() = landscape.player

    /** The points whose depths the routes may take. */
    val pages
        get() = landscape.pages
    val globalPages
        get() = landscape.pages
    var behavior: BaseBehavior? = null
        private set

    /** The house door's clips: one played now, others following it. */
    class DoorAnimations {
        private val door = SpineObject("door")

        fun playOnce(name: String, speed: Float) {
            door.setAnimation(0, name, false).timeScale = speed
        }

        fun play(name: String, speed: Float, loop: Boolean) {
            door.state.addAnimation(0, name, loop).timeScale = speed
        }

        fun update(dt: Float) = door.state.update(dt)
    }

    fun sounds() = sounds

    fun worldScale() = landscape.settings

    fun start(behavior: BaseBehavior) {
        this.behavior = behavior
        behavior.mount()
    }

    fun tick(dt: Float) {
        val running = behavior ?: return
        landscape.update(dt)
        animations.update(dt)
        running.update(dt)
        if (running.isFinished) {
            running.detach()
            behavior = null
        }
    }
}
