package emotion

/**
 * The grandpa's mood: how tired he is, from 0 (fresh) to 1.
 */
class Mood(private val tiredness: Float = 0f) {
    val isActive: Boolean
        get() = !needsRest()
    val isGood: Boolean
        get() = tiredness < 0.25f

    fun tiredness() = tiredness

    fun needsRest() = tiredness > 0.5f
}
