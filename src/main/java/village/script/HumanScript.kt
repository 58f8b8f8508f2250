/*
 * Pairs a HumanActor with the grandparent being greeted and starts both actors. The second actor's
 * first think drops remaining from 1 to 0, walks, and plays the greeting animation for that
 * grandparent. Its next think stops it and sets done. After that, the human's think stops the
 * human too. Until then, each human think walks, flips and sets pose 16 or 17, then 18, with a
 * 1000 wait.
 */
package village.script

import app.grandpa.GrandpaBench
import village.Person
import village.ScriptSpineBase
import action.Stop
import action.Walk
import action.Wait
import human.HumanActor
import grandma.GrandmaActor

class HumanScript(a: ScriptSpineBase, b: ScriptSpineBase, private  val greeted: Person) : PairedScript(a, b, PairedScript.StartMode.BOTH) {
    /**
     * One greeting round before the second actor stops.
     */
    private var remaining = 1
    private var done: Boolean = false

    override fun thinkingA(spineActor: ScriptSpineBase) {
        require(spineActor is HumanActor)
        if (done) {
            spineActor.setAction(Stop::class)
        } else {
            spineActor.setAction(Walk::class)
            spineActor.setParam(HumanActor.Flip::class, true)
            spineActor.setParam(
                    HumanActor.Pose::class, if (greeted == Person.GRANDPA) 16 else 17
            )
            spineActor.setParam(HumanActor.Pose::class, 18)
            spineActor.setParam(Wait::class, 1000)
        }
    }

    override fun thinkingB(spineActor: ScriptSpineBase) {
        // With remaining at 0, this think ends the greeting and releases the human through done.
        if (remaining == 0) {
            spineActor.setAction(Stop::class)
            done = true
        } else {
            remaining--
            spineActor.setAction(Walk::class)
            // For any Person other than GRANDPA or GRANDMA, only the walk is set.
            if (greeted == Person.GRANDPA) {
                spineActor.setParam(GrandpaBench.AnimationAction::class, 27)
            } else if (greeted == Person.GRANDMA) {
                spineActor.setParam(GrandmaActor.AnimationAction::class, 13)
            }
        }
    }
}
