package grandma

import actors.PigActor
import app.grandpa.BaseBehavior
import app.grandpa.ScriptController
import event.EventBus
import script.AnimRequirement

/**
 * Grandma: her steps are the clips she plays, and she answers grandpa's scenes when they ask
 * her to join them.
 */
class GrandmaActor(controller: ScriptController, actor: PigActor) :
    BaseBehavior("grandma", controller, actor, 0), EventBus.EventListener {
    /** Plays her clip of the index and waits for its end. */
    inner class AnimationAction(private val index: Int) : AnimRequirement("grandma/action_$index") {
        override fun getName() = "action($index)"
    }

    init {
        // The index comes from the first argument. A missing or non-Int argument throws.
        actionFactory.register(AnimationAction::class) { AnimationAction(it[0] as Int) }
        eventBus.subscribe("interaction_request", this)
    }

    override fun onEvent(e: Any) {
        // Only requests sent by a BaseBehavior are answered. Any other sender gets no response.
        if ((e as EventBus.EventMessage).source is BaseBehavior) {
            // The answer is always 1. It is posted during the request's delivery, so listeners
            // hear it before that post returns.
            eventBus.post(EventBus.EventMessage("interaction_response", this, 1))
        }
    }
}
