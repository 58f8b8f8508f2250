package fh

import geom.Vector2
import script.AnimRequirement
import script.ClipRequirement
import script.DelayRequirement
import script.IdleRequirement
import script.MoveAction

/** Plays its clips one after the other on the body and is done when the last has played. */
open class AnimationAction(private val clips: List<String>, private val loop: Boolean, private val add: Boolean) : ClipRequirement() {
    /**
     * One clip, not looped, replacing whatever plays on track 0.
     */
    constructor(clip: String) : this(listOf(clip), false, false)

    override fun getName() = "animation(${clips.joinToString()})"

    override fun start() {
        // Every clip after the first is always added behind the one before, so they play in order.
        // Only the first obeys add.
        clips.forEachIndexed { i, clip -> behavior.playAnimation(0, clip, loop, add || i > 0) }
    }
}

/** Plays the clip, or with add, adds it behind the clips playing, as AnimRequirement does. */
class PlayAnimation(animation: String, add: Boolean = false) : AnimRequirement(animation, false, add)

/** Sets the offset of the next offset move, as DelayRequirement does. */
class SetOffset(offset: Vector2) : DelayRequirement(offset)

/** Walks to the numbered point, with the offset when asked, as MoveAction does. */
class WalkTo(pointId: Int, withOffset: Boolean) :
    MoveAction(pointId, if (withOffset) MoveMode.MOVE_OFFSET else MoveMode.MOVE)

/** Closes the scene, as IdleRequirement does. */
class Finish : IdleRequirement()
