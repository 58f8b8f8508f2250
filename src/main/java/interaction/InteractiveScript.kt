package interaction

import actors.PigActor

/**
 * The script of a figure that grandpa may answer.
 */
interface InteractiveScript {
    fun isInteractive(): Boolean
}

/** The script of the village's pig and dog: each may be answered while it is shown. */
class FigureInteraction(private val figure: PigActor) : InteractiveScript {
    /**
     * Read on every call, so hiding a figure stops answers to it at once.
     */
    override fun isInteractive() = figure.isVisible
}
