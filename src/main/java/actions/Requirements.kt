package actions

import script.Action
import script.WaitRequirement

/** The grandpa stops where he stands and is idle. */
class PlaceRequirement : Action() {
    override fun start() {
        behavior.stopWalking()
        // This completes at once, so the next queued action starts in the same tick.
        complete()
    }
}

/** Waits the given milliseconds, as WaitRequirement does. */
class PriorityRequirement(millis: Int) : WaitRequirement(millis)
