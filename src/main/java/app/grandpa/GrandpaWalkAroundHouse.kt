/*
 * Walks the grandpa in an endless loop around the house: it starts at HOME, visits a fixed series
 * of points and returns to HOME. Repeating mode makes the queued sequence run again, and inertia
 * is turned off. The walk starts in attach.
 */
package app.grandpa

import character.AnimationRequirement
import skeleton.SpineActor
import script.MoveAction
import actors.PigActor

class GrandpaWalkAroundHouse(
    controller: ScriptController,
    actor: PigActor
) : BaseBehavior("grandpa_walk_around_house", controller, actor, 0) {

    init {
        setInertia(SpineActor.Inertia.NO_INERTIA)
        setRepeating(true)
    }

    override fun attach() {
        super.attach()
        startWalk()
    }

    override fun registerRequirements() {
        // Points are visited in this order: 9, 12, 14, 15, 10, 11, 13, 20, 3 and back to HOME,
        // where the next round starts.
        enqueue(MoveAction::class, 9, MoveAction.Kind.MOVE)
        enqueue(MoveAction::class, 12, MoveAction.Kind.MOVE)
        enqueue(MoveAction::class, 14, MoveAction.Kind.MOVE)
        enqueue(MoveAction::class, 15, MoveAction.Kind.MOVE)
        enqueue(MoveAction::class, 10, MoveAction.Kind.MOVE)
        enqueue(MoveAction::class, 11, MoveAction.Kind.MOVE)
        enqueue(MoveAction::class, 13, MoveAction.Kind.MOVE)
        enqueue(MoveAction::class, 20, MoveAction.Kind.MOVE)
        enqueue(MoveAction::class, 3, MoveAction.Kind.MOVE)
        enqueue(MoveAction::class, HOME, MoveAction.Kind.MOVE)
    }

    override fun initialize() {
        enqueue(IdleAction::class)
        enqueue(WalkAction::class)
        enqueue(AnimationRequirement.Start::class, 0)
        // Placing the actor at HOME matches the last move, so every round begins and ends at the
        // same spot.
        val start = getPointMap().getPoint(HOME).getPosition()
        actor.setWorldX(start.getCoords()[0])
        actor.setWorldZ(start.getCoords()[1])

        super.initialize()
    }

    companion object
}
