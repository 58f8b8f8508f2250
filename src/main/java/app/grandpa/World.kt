package app.grandpa

import character.CharacterType
import grandma.GrandmaActor
import interaction.FigureInteraction
import person.GrandpaActor

/**
 * The village's figures as the scenes meet them: the pig and grandpa's dog, each running its
 * script and sending its messages as a person, grandma, and where each sits on the bench.
 */
class World(controller: ScriptController) {
    private val landscape = controller.landscape
    /**
     * Setting the script replaces any the pig or dog already had.
     */
    private val pig = landscape.getContext().getPig().also { it.script = FigureInteraction(it) }
    private val dog = landscape.getContext().figure("dog").also { it.script = FigureInteraction(it) }
    val grandma = GrandmaActor(controller, landscape.getContext().figure("grandma"))
    /**
     * The first figure whose name matches wins in person; no match gives null.
     */
    private val persons = listOf(GrandpaActor(pig, CharacterType.NONE), GrandpaActor(dog, CharacterType.GRANDPA))

    fun pig() = pig

    fun dog() = dog

    fun positions() = landscape.settings

    /** The person of the figure of that name, if the village has one. */
    fun person(name: String) = persons.firstOrNull { it.actor.name == name }
}
