package village

import landscape.LandscapeContext

/**
 * The village landscape's context, as grandpa knows it: who holds his controller, where taps on
 * him go, his partner grandma and where the player is.
 */
class GrandpaContext(routes: List<List<Int>>, figures: List<String>) : LandscapeContext(routes, figures) {
    /** Holds the script that runs grandpa's scenes. */
    class ScriptHolder {
        var script: Any? = null
    }

    /**
     * Set by VillageLandscape's init. playerPosition throws before then.
     */
    lateinit var village: VillageLandscape
    /**
     * Holds any value. Taps reach a scene only while it holds a ScriptController with a behavior,
     * and are dropped otherwise.
     */
    val scriptHolder = ScriptHolder()

    /** A tap on grandpa goes to the scene that runs. */
    val tapTarget = { x: Int -> (scriptHolder.script as? app.grandpa.ScriptController)?.behavior?.tap(x) }

    /**
     * Found by the name "grandma" among the context's figures.
     */
    fun getPartner() = figure("grandma")

    fun playerPosition() = village.player.position
}
