/*
 * Pairs a GrandpaBench with a GrandmaActor and puts the second actor in front (B_FIRST),
 * coordinating the two through flags. Grandma's first think sets animation 10 and then 11
 * repeatedly, and marks hasGreeted. Her next think sets 12, stops her and sets hasMet. Grandpa
 * sets 8 on each think until hasMet is true, then sets 7 and stops.
 */
package village.script

import app.grandpa.GrandpaBench
import village.ScriptSpineBase
import action.Stop
import grandma.GrandmaActor
import random.RandomUtil

class BFirstScript(a: ScriptSpineBase, b: ScriptSpineBase, startMode: PairedScript.StartMode) : PairedScript(a, b, startMode) {
    /**
     * Written only by thinkingB, after grandma's closing animation, which is what lets grandpa
     * stop.
     */
    private var hasMet: Boolean = false
    private var hasGreeted: Boolean = false

    init {
        priority = Order.B_FIRST
    }

    override fun thinkingA(spineActor: ScriptSpineBase) {
        require(spineActor is GrandpaBench)
        // Before grandma has finished, grandpa gets animation 8 with no new action each time he
        // thinks.
        if (hasMet) {
            spineActor.setParam(GrandpaBench.AnimationAction::class, 7)
            spineActor.setAction(Stop::class)
        } else {
            spineActor.setParam(GrandpaBench.AnimationAction::class, 8)
        }
    }

    override fun thinkingB(spineActor: ScriptSpineBase) {
        require(spineActor is GrandmaActor)
        if (hasGreeted) {
            spineActor.setParam(GrandmaActor.AnimationAction::class, 12)
            spineActor.setAction(Stop::class)
            hasMet = true
        } else {
            spineActor.setParam(GrandmaActor.AnimationAction::class, 10)
            // The loop runs count + 1 times because 0..count includes both ends; for example,
            // count 5 gives six iterations.
            val count = RandomUtil.shared.nextInt(5, 7)
            for (i in 0..count) {
                spineActor.setParam(GrandmaActor.AnimationAction::class, 11)
            }
            hasGreeted = true
        }
    }
}
