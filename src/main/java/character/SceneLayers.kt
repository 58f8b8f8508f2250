package character

/**
 * The depths the scene's figures are drawn at.
 */
object SceneLayers {
    /**
     * The single depth that every scene figure shares.
     */
    const val ACTOR = 10f
}
