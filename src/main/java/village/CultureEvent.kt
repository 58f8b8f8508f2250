package village

/**
 * The village's culture, as it is told to those who listen.
 */
class CultureEvent(val culture: Culture) {
    enum class Culture { RUSSIA, CIS, WEST }
}

/** The village's culture, and who hears of it: of every culture set, or only of a change. */
class VillageCulture(private var current: CultureEvent.Culture = CultureEvent.Culture.RUSSIA) {
    inner class Events {
        val culture = mutableListOf<(CultureEvent) -> Unit>()
        val changed = mutableListOf<(CultureEvent) -> Unit>()

        fun listenCulture(listener: (CultureEvent) -> Unit) {
            culture += listener
        }

        fun listenCultureChanged(listener: (CultureEvent) -> Unit) {
            changed += listener
        }
    }

    val events = Events()

    fun currentCulture() = current

    fun setCulture(culture: CultureEvent.Culture) {
        // Compared before assigning, so setting the same culture is not a change.
        val isChange = culture != current
        current = culture
        val event = CultureEvent(culture)
        // Iterates over copies, so listeners may add listeners during dispatch. Culture listeners
        // always run before change listeners.
        events.culture.toList().forEach { it(event) }
        if (isChange) events.changed.toList().forEach { it(event) }
    }
}
