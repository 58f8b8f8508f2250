package animation

import character.AnimationRequirement

/**
 * Stepping out of the house (Begin) and back in (End), as AnimationRequirement does.
 */
object TrackRequirements {
    class Begin(side: Int? = null) : AnimationRequirement(side)

    class End(side: Int? = null) : AnimationRequirement(side)

    /**
     * Maps each kind to its constructor; the registry passes each an optional Int side.
     */
    val kinds = mapOf(Begin::class to ::Begin, End::class to ::End)
}
