package village

import landscape.Landscape

/**
 * The village: a landscape with grandpa's context and a culture.
 */
class VillageLandscape(resource: String) : Landscape(resource, ::GrandpaContext) {
    val culture = VillageCulture()
    val grandpaContext: GrandpaContext
        get() = getContext()

    init {
        // Runs after the base constructor made the context, linking it back to this village.
        grandpaContext.village = this
    }

    override fun getContext() = super.getContext() as GrandpaContext
}
