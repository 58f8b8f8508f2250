package app.grandpa

import event.EventBus
import rs.lib.mp.spine.SpineObject
import sound.SoundPlayer
import village.VillageLandscape

/**
 * Gives the behaviours the village landscape (its points, routes, bench seats and player), the
 * house door's animations, the village's figures, the event bus and the sound player, and ticks
 * the landscape, the running behaviour and grandma; a finished behaviour is detached.
 */
open class ScriptController(val landscape: VillageLandscape) {
    val eventBus = EventBus()
    val sounds = SoundPlayer()
    val animations = DoorAnimations()
    val world = World(this)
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

        /**
         * Replaces whatever plays on track 0 at once, without looping.
         */
        fun playOnce(name: String, speed: Float) {
            door.setAnimation(0, name, false).timeScale = speed
        }

        /**
         * Queues the clip on track 0 after the current one; the speed applies to that clip only.
         */
        fun play(name: String, speed: Float, loop: Boolean) {
            door.state.addAnimation(0, name, loop).timeScale = speed
        }

        fun update(dt: Float) = door.state.update(dt)
    }

    fun sounds() = sounds

    fun worldScale() = landscape.settings

    /** Starts the behaviour, closing the one that runs first. */
    fun start(behavior: BaseBehavior) {
        // Only an unfinished behaviour is closed and detached before the new one is mounted.
        this.behavior?.takeUnless { it.isFinished }?.let {
            it.close()
            it.detach()
        }
        this.behavior = behavior
        behavior.mount()
    }

    fun tick(dt: Float) {
        // With no behaviour, nothing advances, not even the landscape or the door.
        val running = behavior ?: return
        landscape.update(dt)
        animations.update(dt)
        running.update(dt)
        world.grandma.update(dt)
        // Checked after grandma's update, so a behaviour finishing this tick is detached within
        // it.
        if (running.isFinished) {
            running.detach()
            behavior = null
        }
    }
}
