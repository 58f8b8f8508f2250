/*
 * Drives the grandpa painter character through one of two painting scenes chosen by variant: 1
 * uses the monalisa animations, 0 uses the summer_tree ones. initialize decides the variant, the
 * starting point and the entry requirements. For variant 1 it first asks the partner over the
 * event bus and drops back to 0 if no answer or option allows it. registerRequirements then queues
 * the painting sequence and the walk home. The animation hooks pick walk clips, speeds and
 * zero-length cross-fades from the animationNames table by index, so that table's order must not
 * change.
 */
package app.grandpa

import character.AnimationRequirement
import script.Action
import script.ClipRequirement
import script.DelayRequirement
import script.IdleRequirement
import script.MoveAction
import script.SoundRequirement
import script.WaitRequirement
import debug.DebugFlags
import math.DirectionUtil
import event.EventBus.EventListener
import event.EventBus.EventMessage
import geom.Vector2
import village.script.InteractionAction
import village.script.PairedScript
import rs.core.p
import actors.PigActor

/**
 * variant may be switched from 1 to 0 inside initialize, so the later branches there and every
 * override read the updated value.
 */
class GrandpaArtist(controller: ScriptController, actor: PigActor, private var variant: Int, state: Int = 0) : BaseBehavior("grandpa_artist", controller, actor, state), EventListener {
    /**
     * Last value carried by an interaction_response from the partner; 1 means the partner accepted
     * and a paired script is set up.
     */
    private var responseValue: Int = 0
    /**
     * Every override below looks clips up by position in this array, e.g. 2..5 are the walk clips,
     * 21 is the monalisa walk2, 22 its finish and 36 its start.
     */
    private val animationNames = arrayOf(
        "artist/home_out", "artist/summer_tree/home_in", "artist/walk",
        "artist/summer_tree/walk2", "artist/diagonal_walk_45", "artist/diagonal_walk_from_45",
        "artist/start", "artist/summer_tree/finish", "artist/summer_tree/paint_1",
        "artist/summer_tree/paint_2", "artist/summer_tree/paint_3", "artist/summer_tree/paint_4",
        "artist/summer_tree/paint_5", "artist/summer_tree/paint_6", "artist/summer_tree/idle_1",
        "artist/summer_tree/idle_2", "artist/summer_tree/idle_3", "artist/summer_tree/idle_4",
        "artist/summer_tree/idle_5", "artist/summer_tree/idle_6", "artist/monalisa/home_in",
        "artist/monalisa/walk2", "artist/monalisa/finish", "artist/monalisa/paint_1",
        "artist/monalisa/paint_2", "artist/monalisa/paint_3", "artist/monalisa/paint_4",
        "artist/monalisa/paint_5", "artist/monalisa/paint_6", "artist/monalisa/idle_1",
        "artist/monalisa/idle_2", "artist/monalisa/idle_3", "artist/monalisa/idle_4",
        "artist/monalisa/idle_5", "artist/monalisa/idle_6", "artist/monalisa/idle_7",
        "artist/monalisa/start"
    )
    /**
     * Playback rate for the non-walk artist clips, set in init to 1 / getTimeFactor(); a time
     * factor of 2 gives 0.5.
     */
    private var timeScale: Float

    override fun pickAnimation(speed: Float, reverseHint: Boolean): String {
        // While walking, speed 20 splits plain walking from the diagonal clips: with reverseHint
        // false, speed 25 gives index 5 (diagonal_walk_from_45) and speed 10 gives index 2 (walk).
        if (getStateName() == WALK) {
            return if (reverseHint) {
                if (speed < 20f) {
                    // Facing 1 keeps the plain walk; other facings use the walk2 clip of the
                    // current scene.
                    if (getFacing() == 1) {
                        animationNames[2]
                    } else {
                        if (variant == 1) animationNames[21] else animationNames[3] // walk2
                    }
                } else {
                    animationNames[4]
                }
            } else {
                if (speed < 20f) animationNames[2] else animationNames[5]
            }
        } else {
            return super.pickAnimation(speed, reverseHint)
        }
    }

    override fun getSpeedFor(index: Int, name: String): Float {
        // Walk clips follow the movement speed multiplier so the steps match the ground speed; all
        // other artist clips use the fixed timeScale.
        if (animationNames.slice(2..5).contains(name) || name == animationNames[21]) {
            return getSpeedMultiplier()
        }
        if (animationNames.contains(name)) {
            return timeScale
        }
        return super.getSpeedFor(index, name)
    }

    override fun getLayer(): Int {
        return 0
    }

    /**
     * The first element picks the scene-specific home_in clip; the second is the same shared name
     * for both scenes.
     */
    override fun createHomeInRequest(index: Int): Pair<String, String> {
        if (variant == 1) {
            return Pair(animationNames[20], "artist/home_in")
        } else {
            return Pair(animationNames[1], "artist/home_in")
        }
    }

    override fun createHomeOutRequest(reverse: Boolean): Pair<String, String> {
        var name = ""
        setFacing(1)
        applyFacing()
        // require throws IllegalArgumentException when reverse is false, so only the reverse
        // request reaches the return.
        require(reverse)
        if (reverse) {
            name = animationNames[0] // home out
        }
        return Pair(name, "artist/home_out")
    }


    /**
     * Plays one entry of animationNames, picked by index, on track 0; the factory in init builds
     * it from the first argument.
     */
    inner class ArtistAction(private val index: Int) : Action() {
        private val name: String = "action($index)"
        override fun getName(): String {
            return name
        }

        override fun start() {
            this@GrandpaArtist.playAnimation(0, animationNames[index], false)
        }

        override fun update(timeSec: Float) {
            updateAnimation(0, timeSec) {
                // Index 36 is artist/monalisa/start; in the block handed to updateAnimation it
                // zeroes the first three transform values and turns the character to the opposite
                // facing.
                if (index == 36) {
                    val values = getTransform().getValues()
                    values[0] = 0f
                    values[1] = 0f
                    values[2] = 0f
                    setFacing(DirectionUtil.opposite(getFacing()))
                    applyFacing()
                }
            }
        }
    }

    /**
     * Reacts only to interaction_response messages whose sender's actor is the current partner;
     * checkNotNull throws IllegalStateException if the sender is missing.
     */
    fun handleInteraction(event: EventMessage) {
        if (DebugFlags.enabled && isDebugEnabled()) {
            p("===" + actor.getName() + ".onEvent(" + event.getType() + ")")
        }
        if (event.getType() == "interaction_response") {
            val interaction = checkNotNull(event.getSender())
            if (interaction.actor == getContext().getPartner()) {
                responseValue = event.getValue()
                // Only an answer of 1 creates the paired InteractionAction; any other value is
                // stored but starts nothing.
                if (responseValue == 1) {
                    val action = InteractionAction(this, interaction, PairedScript.StartMode.NONE)
                    setPairedScript(action)
                }
            }
        }
    }

    override fun getCurrentSpeed(): Float {
        // With no current entry on track 0 the speed is 0; walk clips report base speed times the
        // multiplier.
        val currentAnim = getSpineObject().state.getCurrent(0)?.animationName ?: return 0f
        return if (animationNames.slice(2..5).contains(currentAnim) || (currentAnim == animationNames[21])) {
            getBaseSpeed() * getSpeedMultiplier()
        } else {
            super.getCurrentSpeed()
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Each case below returns a zero cross-fade so the clip switches at once; every other pair
        // uses the base duration.
        if (cur == "" && next == animationNames[6]) {
            return 0f // artist/start
        }
        // disable transition to home_out
        if (next == animationNames[0]) { // artist/home_out
            return 0f
        }
        // disable transition to home_in
        if (next == animationNames[1] || next == animationNames[20]) { // home_in summer_tree & Monalisa
            return 0f
        }
        // Summer tree finish into walk2, and monalisa walk2 into monalisa finish, also cut without
        // blending.
        if (cur == animationNames[7] && next == animationNames[3] ||
            (cur == animationNames[21] && next == animationNames[22])
            ) {
            return 0f
        }
        if (cur == animationNames[36]) { // artist/monalisa/start
            return 0f
        }
        // Any transition into or out of monalisa finish is instant.
        if (cur == animationNames[22] || next == animationNames[22]) {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun detach() {
        super.detach()
        getEventBus().unsubscribe(this)
    }

    override fun initialize() {
        // Idle and walk actions come first, before the optional entry requirements and the base
        // initialization.
        enqueue(IdleAction::class)
        enqueue(WalkAction::class)
        if (variant == 1) { // Monalisata
            getEventBus().subscribe("interaction_response", this)
            getEventBus().post(
                EventMessage("interaction_request", this, getArea())
            )
            // Unless a response was already handled during post, responseValue is still 0 here;
            // without option 2 the character then falls back to the summer tree scene.
            if (!hasOption(2) && responseValue == 0) {
                variant = 0
            }
        }
        val firstPointID: Int
        val firstOffset: Vector2
        if (variant == 1) { // monalisata
            firstOffset = Vector2(0f, -20f)
            firstPointID = 7
        } else { // summer tree
            // Summer tree offset is 45% of the vector from point 2 to point 0; with point 0 at
            // (100, 50) and point 2 at (0, 10) it is (45, 18).
            firstOffset = getPointMap().getPoint(0).getPosition().subtract(getPointMap().getPoint(2).getPosition()).scale(0.45f)
            firstPointID = 0
        }
        // Option 1 places the character directly at the first point minus the offset, (55, 32) in
        // the example above, instead of queuing the walk-in.
        if (hasOption(1)) {
            val pt = getPointMap().getPoint(firstPointID).getPosition().subtract(firstOffset)
            actor.setWorldX(pt.getCoords()[0])
            actor.setWorldZ(pt.getCoords()[1])
        } else {
            enqueue(ClipRequirement::class)
            enqueue(AnimationRequirement.Pose::class, 1)
            if (variant == 1) { // monalisata
                enqueue(SoundRequirement::class, 9)
            }
            // The offset's y is the delay, 18 in the summer tree example, -20 for monalisata.
            enqueue(DelayRequirement::class, firstOffset.y())
            enqueue(WaitRequirement::class, firstPointID, true)
        }
        super.initialize()
    }

    override fun onUpdate(timeMs: Long) {
        super.onUpdate(timeMs)
        val action = getCurrentAction()
        if (action is MoveAction) {
            val seconds = timeMs / 1000f
            // Only while facing 2 and moving to point 9 does world z get extra easing, and only
            // from above that point.
            if (getFacing() == 2 && action.getPointId() == 9) {
                val pos9 = getPointMap().getPoint(9).getPosition()
                // ease world z towards point 9
                if (actor.getWorldZ() > pos9.getCoords()[1]) {
                    // Exponential decay with rate 0.5 per second: after 1000 ms the gap shrinks to
                    // about 0.607 of itself, e.g. 10 units above point 9 become about 6.07.
                    val decay = Math.exp((-0.5f * seconds).toDouble()).toFloat()
                    actor.setWorldZ(pos9.getCoords()[1] + (actor.getWorldZ() - pos9.getCoords()[1]) * decay)
                }
            }
        }
    }

    override fun onEvent(o: Any) {
        // Any object that is not an EventMessage makes the cast throw ClassCastException.
        handleInteraction(o as EventMessage)
    }

    companion object {}

    override fun registerRequirements() {
        // Resolves the previous paired script's links before clearing it so a new response can
        // install a fresh one.
        getPairedScript()?.resolveLinks()
        setPairedScript(null) // forget old paired action
        // The summer tree sequence runs start (6), then paint 1 to 6 (8..13), each preceded by its
        // idle (14..19) only when randomInt(3) returns 0, then finish (7).
        if (variant == 0) {
            enqueue(ArtistAction::class, 6)
            for (i in 0..5) {
                if (getRandomSource().randomInt(3) == 0) {
                    enqueue(ArtistAction::class, i + 14) // additional idles happen less
                }
                enqueue(ArtistAction::class, i + 8)
            }
            enqueue(ArtistAction::class, 7)
        }
        // Both scenes end by walking HOME and settling into idle.
        enqueue(MoveAction::class, HOME, MoveAction.Kind.MOVE)
        enqueue(ClipRequirement::class)
        enqueue(AnimationRequirement.Idle::class)
        enqueue(IdleRequirement::class)
    }

    init {
        // Runs after animationNames is set, since property initializers above it run first.
        timeScale = 1f / getTimeFactor()
        setSpeedScale(1.2f)
        setSpeedVariance(0.1f)
        // Lets enqueue(ArtistAction::class, n) create an action for animation index n.
        getActionFactory().register(ArtistAction::class) { args ->
            ArtistAction(args[0] as Int)
        }
    }
}
