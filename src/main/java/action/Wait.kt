package action

import script.ClipRequirement

/** Waits the milliseconds given, or, with none, for the clip on the body's track 0 to end, as ClipRequirement does. */
class Wait(private val millis: Int? = null) : ClipRequirement() {
    private var waited = 0f

    override fun update(dt: Float) {
        if (millis == null) return super.update(dt)
        // This counts milliseconds: at 0.1 s a tick, Wait(250) completes on the third tick.
        waited += dt * 1000f
        if (waited >= millis) complete()
    }
}
