/*
 * Pairs a GrandpaBench with a GrandmaActor and sets priority A_FIRST so the first actor is kept in
 * front. Each think step queues a fixed sequence. Grandpa walks through animations 23, 24 and 25
 * and stops on 26, while grandma walks through 3, 4 and 5 and stops on 6.
 */
package village.script

import app.grandpa.GrandpaBench
import village.ScriptSpineBase
import action.Stop
import action.Walk
import grandma.GrandmaActor

class AFirstScript(a: ScriptSpineBase, b: ScriptSpineBase, startMode: PairedScript.StartMode) : PairedScript(a, b, startMode) {
    init {
        priority = Order.A_FIRST
    }

    override fun thinkingA(spineActor: ScriptSpineBase) {
        // require throws IllegalArgumentException for any other actor type, and the smart cast
        // below depends on it.
        require(spineActor is GrandpaBench)
        spineActor.setParam(GrandpaBench.AnimationAction::class, 23)
        spineActor.setAction(Walk::class)
        spineActor.setParam(GrandpaBench.AnimationAction::class, 24)
        spineActor.setAction(Walk::class)
        spineActor.setParam(GrandpaBench.AnimationAction::class, 25)
        spineActor.setAction(Walk::class)
        spineActor.setParam(GrandpaBench.AnimationAction::class, 26)
        spineActor.setAction(Stop::class)
    }

    override fun thinkingB(spineActor: ScriptSpineBase) {
        // Same guard for the second actor, which must be a GrandmaActor.
        require(spineActor is GrandmaActor)
        spineActor.setParam(GrandmaActor.AnimationAction::class, 3)
        spineActor.setAction(Walk::class)
        spineActor.setParam(GrandmaActor.AnimationAction::class, 4)
        spineActor.setAction(Walk::class)
        spineActor.setParam(GrandmaActor.AnimationAction::class, 5)
        spineActor.setAction(Walk::class)
        spineActor.setParam(GrandmaActor.AnimationAction::class, 6)
        spineActor.setAction(Stop::class)
    }
}
