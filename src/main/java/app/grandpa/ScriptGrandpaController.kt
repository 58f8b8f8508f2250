package app.grandpa

import actors.PigActor
import emotion.Mood
import village.VillageLandscape

/**
 * The village's controller of grandpa's scenes: its scene table by index, whether a scene runs,
 * and skipping the next scene's intro (it then starts at its spot).
 */
class ScriptGrandpaController(landscape: VillageLandscape) : ScriptController(landscape) {
    private val mood = Mood()
    private var introSkipped = false

    /**
     * True from start until tick detaches a finished behaviour.
     */
    fun isBusy() = behavior != null

    fun skipIntro() {
        introSkipped = true
    }

    /** The scene of the index: 0 and 1 any time, 2 and 3 for summer, 4 and 5 for winter, 6 after a walk, 7 first. */
    fun scene(index: Int, grandpa: PigActor): BaseBehavior {
        // The skip covers one scene only: state 1 starts at its spot, 0 plays the intro, and the
        // flag is cleared either way.
        val state = if (introSkipped) 1 else 0
        introSkipped = false
        // Any index outside 0 to 6, negatives included, gives the artist scene.
        return when (index) {
            0 -> GrandpaBench(this, grandpa, 0, mood, state)
            1 -> GrandpaCoffeeScene(this, grandpa, mood, state)
            2 -> MowerBehavior(this, grandpa, mood, state)
            3 -> GrandpaAppleTree(this, grandpa, mood, state)
            4 -> GrandpaSki(this, grandpa, mood, state)
            5 -> SnowmanScene(this, grandpa, mood, state)
            6 -> BasketBehavior(this, grandpa, mood, state)
            else -> GrandpaArtist(this, grandpa, 0, state)
        }
    }
}
