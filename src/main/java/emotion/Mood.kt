package emotion

/**
 * The grandpa's mood: how tired he is, from 0 (fresh) to 1, and what follows from it.
 */
class Mood(private val tiredness: Float = 0f) {
    /**
     * Null until setTarget. Tiredness is fixed at construction, so nothing here moves it toward
     * the target.
     */
    private var target: Float? = null

    enum class Headwear { NAKED, HEADBAND, WINTER_HAT }

    val isActive: Boolean
        get() = !needsRest()
    val isGood: Boolean
        get() = tiredness < 0.25f

    fun tiredness() = tiredness

    /**
     * Strictly above 0.5, so exactly 0.5 does not need rest.
     */
    fun needsRest() = tiredness > 0.5f

    fun isTired() = needsRest()

    fun isLow() = tiredness > 0.75f

    fun isHappy() = isGood

    fun isBored() = isGood

    /** The tiredness the mood is to move toward, once set. */
    fun target() = target

    fun setTarget(tiredness: Float) {
        target = tiredness
    }

    fun showsEmotion() = isGood

    /** How strong he feels, from 1 (fresh) to 0. */
    fun getStrength() = 1f - tiredness

    /** His tiredness in three levels: 0 fresh, 1, 2 tired. */
    fun getLevel() = (tiredness * 3).toInt().coerceAtMost(2)

    /** A fresh grandpa works out in a headband, a tired one bare-headed, and between, in a hat. */
    fun headwear() = when {
        // 0.25 itself falls through to the hat. So does 0.5, since only values above 0.5 count as
        // tired, as in needsRest.
        tiredness < 0.25f -> Headwear.HEADBAND
        tiredness > 0.5f -> Headwear.NAKED
        else -> Headwear.WINTER_HAT
    }
}
