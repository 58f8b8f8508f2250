package ch

import character.AnimationRequirement

/**
 * The workout's names for turning (Turn), stepping out of the house (Pose) and back in (Reset).
 */
object PigScript {
    /**
     * Turn always needs a side; Pose and Reset may leave it null.
     */
    class Turn(side: Int) : AnimationRequirement.Turn(side)

    class Pose(side: Int? = null) : AnimationRequirement(side)

    class Reset(side: Int? = null) : AnimationRequirement(side)
}
