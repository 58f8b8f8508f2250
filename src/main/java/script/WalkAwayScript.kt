package script

import app.grandpa.BaseBehavior
import kotlin.math.abs
import kotlin.math.min
import rs.core.log

/**
 * The figure walks away to the target x and stays away until the timeout, in milliseconds, is up.
 */
class WalkAwayScript(private val timeout: Int) : Script() {
    private var target = 0f
    private var waited = 0f

    fun setTarget(x: Float) {
        target = x
    }

    override fun onStart() {
        // Integer division, so a timeout of 2500 logs as 2 s.
        log("${actor.name} walks away to x $target for ${timeout / 1000} s")
        actor.isVisible = true
    }

    override fun update(dt: Float) {
        waited += dt * 1000f
        val gap = target - actor.worldX
        if (gap != 0f) {
            actor.direction = if (gap < 0f) 2 else 1
            // Clamped to the gap, so he stops on the target without passing it.
            actor.worldX += Math.signum(gap) * min(abs(gap), BaseBehavior.WALK_SPEED * dt)
        }
        // Ends at the timeout whether or not he reached the target.
        if (waited >= timeout) end()
    }
}
