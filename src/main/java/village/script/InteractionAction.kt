package village.script

import action.Stop
import app.grandpa.GrandpaArtist
import event.EventBus
import grandma.GrandmaActor
import village.ScriptSpineBase

/**
 * Pairs the artist with the partner who answered him: he paints the monalisa once, with his
 * monalisa clips, while she poses, and his stop lets them both go.
 */
class InteractionAction(artist: ScriptSpineBase, partner: EventBus.Sender, startMode: StartMode) :
    PairedScript(artist, partner as ScriptSpineBase, startMode) {
    override fun thinkingA(spineActor: ScriptSpineBase) {
        // Throws IllegalArgumentException when the figure is not a GrandpaArtist.
        require(spineActor is GrandpaArtist)
        // Queues 36, 23, 29, 24, 30, 25, 31, 26, 32, 27, 33, 28, 34, 35, 22 in that order, then
        // Stop last.
        for (clip in MONALISA) spineActor.setParam(GrandpaArtist.ArtistAction::class, clip)
        spineActor.setAction(Stop::class)
    }

    override fun thinkingB(spineActor: ScriptSpineBase) {
        require(spineActor is GrandmaActor)
        // The partner gets one pose step.
        spineActor.setParam(GrandmaActor.AnimationAction::class, POSE)
    }

    companion object {
        /** Start, then each paint step with its idle, the last idle and the finish. */
        private val MONALISA = listOf(36) + (0..5).flatMap { listOf(23 + it, 29 + it) } + listOf(35, 22)
        private const val POSE = 14
    }
}
