/*
 * Scripts a grandpa pig's outdoor exercise routine: picking a route and starting offset, dressing
 * him, walking him into place, then queuing a randomized set of exercise animations chosen by
 * phase or by an autumn season flag. onStart builds the whole action sequence up front through
 * addAction. The inner Wheel and Moonwalk actions, registered in init, move the actor while their
 * animations play. Moonwalk state is shared through moonwalkStart and trackMoonwalk, so
 * MoonwalkRight must run before MoonwalkLeft. getMoveSpeed, getAnimationSpeed and the other
 * overrides adjust base movement and animation handling for these animation names.
 */
package app.grandpa

import ch.PigScript
import script.Action
import fh.Finish
import fh.PlayAnimation
import fh.SetOffset
import action.Wait
import fh.WalkTo
import i5.Session
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import emotion.Mood
import geom.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import actors.PigActor

class GrandpaWorkout(controller: ScriptController, actor: PigActor, private val phase: Int, private val mood: Mood, state: Int = 0) : BaseBehavior("grandpa_workout", controller, actor, state) {
    companion object {
    }

    /**
     * Code refers to these by index, so reordering entries changes which animation each call
     * plays.
     */
    private val animationNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation"
    )
    /**
     * Set in each moonwalk action's start and read in its update, so update must not run before
     * start.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry

    // Point where the moonwalk starts
    private var moonwalkStart = Vector2()

    /**
     * Counteracts the global time scale for the listed fitness animations; for example, a time
     * scale of 2 gives 0.5.
     */
    private var speed: Float = 1 / getTimeScale()

    /**
     * Null by default; only the value "autumn" changes onStart, and setSeason must be called
     * before onStart to have any effect.
     */
    private var season: String? = null

    /**
     * Plays a cartwheel: a start clip, one idle clip per turn (the sign of turns is ignored), then
     * a finish clip, with sideways motion supplied by getMoveSpeed.
     */
    inner class Wheel(private val turns: Int) : Action() {

        override fun label() = "wheel($turns)"

        override fun update(delta: Float) {
            updateWheel(0, delta)
        }

        override fun start() {
            // Reset the horizontal offset
            val offset = getOffset()
            val zero = Vector2(0f)
            offset.values()[0] = zero.values()[0]
            // Writes components 0 and 2 of the offset from a zero vector, so both become 0.
            offset.values()[2] = zero.values()[1]

            // Play the start animation
            playAnimation(0, animationNames[1], false)

            // Play the idle animation once per wheel turn
            for (i in 1..abs(turns)) {
                // With turns of 0, as in the autumn routine, this loop is empty and start runs
                // straight into finish.
                playAnimation(0, animationNames[0], false, true)
            }

            // Play the finish animation
            playAnimation(0, animationNames[2], false, true)
        }

    }

    /**
     * Second half of the moonwalk; it reuses moonwalkStart set by MoonwalkRight and must be queued
     * after it.
     */
    inner class MoonwalkLeft : Action() {

        override fun label() = "moonwalkL"

        override fun update(delta: Float) {
            val end = moonwalkStart.minus(Vector2(70f, 0f))
            val trackTime = trackMoonwalk.trackTime
            // Fraction of the clip played, clamped to 0..1; with trackTime 0.5 and 1.5 remaining,
            // t is 0.25, placing the actor at start minus 52.5.
            val t = min(max(trackTime / (trackMoonwalk.trackRemainingTime + trackTime), 0f), 1f)
            // Slide from 70 units left of the start point back to it
            val from = end.values()[0]
            worldActor.setWorldX(from + (moonwalkStart.values()[0] - from) * t)
        }

        override fun start() {
            trackMoonwalk = checkNotNull(playAnimation(0, animationNames[14], false, true))
            // The action finishes only when the rotation clip completes, facing direction 1.
            playAnimation(0, "rotation/0", false, true)?.runOnComplete {
                setDirection(1)
                resetAnimation()
                finish()
            }
        }

    }

    /**
     * First half of the moonwalk; it records the start point that MoonwalkLeft later returns to.
     */
    inner class MoonwalkRight : Action() {

        override fun label() = "moonwalkR"

        override fun update(delta: Float) {
            val end = moonwalkStart.minus(Vector2(70f, 0f))
            val trackTime = trackMoonwalk.trackTime
            val t = min(max(trackTime / (trackMoonwalk.trackRemainingTime + trackTime), 0f), 1f)
            // Slide from the start point to 70 units left of it
            val from = moonwalkStart.values()[0]
            // With t = 0.25, x becomes the start minus 17.5, reaching minus 70 when the clip ends.
            worldActor.setWorldX(from + (end.values()[0] - from) * t)
        }

        override fun start() {
            // Captured before any movement so that both halves measure from the same point.
            moonwalkStart = getWorldPoint()
            trackMoonwalk = checkNotNull(playAnimation(0, animationNames[14], false))
            playAnimation(0, "rotation/0", false, true)?.runOnComplete {
                setDirection(2)
                resetAnimation()
                finish()
            }
            val offset = getOffset()
            val zero = Vector2(0f)
            offset.values()[0] = zero.values()[0]
            offset.values()[2] = zero.values()[1]
        }

    }

    init {
        // The Wheel factory reads argv[0] as an Int, so each addAction for Wheel must pass the
        // turn count; the moonwalk factories ignore their arguments.
        actionFactory.register<Wheel>(Wheel::class) { argv: kotlin.Array<out Any> -> Wheel(turns = argv[0] as Int) }
        actionFactory.register<MoonwalkLeft>(MoonwalkLeft::class) { argv: kotlin.Array<out Any> -> MoonwalkLeft() }
        actionFactory.register<MoonwalkRight>(MoonwalkRight::class) { argv: kotlin.Array<out Any> -> MoonwalkRight() }
    }

    /**
     * Any of this behavior's own animations used as a walk animation is replaced with the neutral
     * rotation pose.
     */
    override fun getWalkAnimation(walkAnim: String, wear: Boolean): String? {
        if (animationNames.contains(walkAnim)) {
            return "rotation/0"
        }
        return super.getWalkAnimation(walkAnim, wear)
    }

    /**
     * Listed exercise names play at speed; everything else falls back to the base speed.
     */
    override fun getAnimationSpeed(index: Int, name: String): Float {
        return when (name) {
            "fitness/moon_walk",
            "fitness/workout_plank_start",
            "fitness/workout_plank_finish",
            "fitness/press_finish",
            "fitness/headstand",
            "fitness/wheel",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_start",
            "fitness/press_anmation",
            "fitness/slopes",
            "fitness/sit_up1" -> speed
            else -> super.getAnimationSpeed(index, name)
        }
    }

    /**
     * Runs all seven exercises in shuffled order; after every one except the first, a sweat clip
     * is added with 60% probability. The routine then ends with a breathing clip.
     */
    private fun addWorkoutAnimations() {
        // Counts and turns come from this seed, while shuffled() uses Kotlin's default random
        // source.
        val rnd = Random(Session.random())
        (0..6).shuffled().forEachIndexed { index, step ->
            when (step) {
                0 -> {
                    addAction(PigScript.Turn::class, rnd.nextInt(2))
                    addAction(PlayAnimation::class, animationNames[15])
                    // The upper bound is exclusive, giving 3 to 6 press repetitions; the plank
                    // below gets 2 to 5.
                    repeat(rnd.nextInt(3, 7)) {
                        addAction(PlayAnimation::class, "fitness/press_anmation", true)
                    }
                    addAction(PlayAnimation::class, animationNames[10], true)
                }

                1 -> {
                    addAction(PigScript.Turn::class, rnd.nextInt(2))
                    addAction(PlayAnimation::class, animationNames[16])
                    repeat(rnd.nextInt(2, 6)) {
                        addAction(PlayAnimation::class, "fitness/workout_plank_idle", true)
                    }
                    addAction(PlayAnimation::class, animationNames[11], true)
                }

                2 -> {
                    addAction(PigScript.Turn::class, rnd.nextInt(2))
                    addAction(PlayAnimation::class, animationNames[12])
                }

                3 -> {
                    // Gives 1 or 2 turns, one wheel in each direction so the actor returns near
                    // where he started.
                    val dWheel = rnd.nextInt(1, 3)
                    addAction(PigScript.Turn::class, 1)
                    addAction(Wheel::class, dWheel)
                    addAction(PigScript.Turn::class, 0)
                    addAction(Wheel::class, dWheel)
                }

                4 -> {
                    addAction(PigScript.Turn::class, rnd.nextInt(2))
                    addAction(PlayAnimation::class, animationNames[13])
                }

                5 -> {
                    // Facing direction 0 is set before the moonwalk, which then flips direction
                    // itself.
                    addAction(PigScript.Turn::class, 0)
                    addAction(MoonwalkRight::class)
                    addAction(MoonwalkLeft::class)
                }

                6 -> {
                    addAction(PigScript.Turn::class, rnd.nextInt(2))
                    addAction(PlayAnimation::class, animationNames[5])
                }
            }
            if (index >= 1 && rnd.nextFloat() > .4f) {
                addAction(PlayAnimation::class, animationNames[4])
            }
        }
        addAction(PlayAnimation::class, animationNames[17], true)
    }

    private fun addAutumnAnimations() {
        addAction(Wheel::class, 0)
        addAction(PlayAnimation::class, animationNames[12])
    }

    /**
     * Shuffles the four workout clips, each preceded by a random turn, and adds the same optional
     * sweat and closing breath as addWorkoutAnimations.
     */
    private fun addPlankAnimations() {
        (0..3).shuffled().forEachIndexed { index, step ->
            when (step) {
                0 -> {
                    addAction(PigScript.Turn::class, random().nextInt(2))
                    addAction(PlayAnimation::class, animationNames[6])
                }

                1 -> {
                    addAction(PigScript.Turn::class, random().nextInt(2))
                    addAction(PlayAnimation::class, animationNames[7])
                }

                2 -> {
                    addAction(PigScript.Turn::class, random().nextInt(2))
                    addAction(PlayAnimation::class, animationNames[8])
                }

                3 -> {
                    addAction(PigScript.Turn::class, random().nextInt(2))
                    addAction(PlayAnimation::class, animationNames[9])
                }
            }
            if (index >= 1 && random().nextFloat() > .4f) {
                addAction(PlayAnimation::class, animationNames[4])
            }
        }
        addAction(PlayAnimation::class, animationNames[17], true)
    }

    private fun addLotosAnimations() {
        val rnd = Random(Session.random())
        val animationCount = 2
        // Taking 2 of 2 keeps both lotus variants and only randomizes their order.
        for (i in (0..1).shuffled().take(animationCount)) {
            when (i) {
                0 -> {
                    addAction(PlayAnimation::class, animationNames[18])
                    // Gives 4 or 5 idle loops.
                    repeat(rnd.nextInt(4, 6)) {
                        addAction(PlayAnimation::class, animationNames[19], true)
                    }
                    addAction(PlayAnimation::class, animationNames[20], true)
                }

                1 -> {
                    addAction(PlayAnimation::class, animationNames[21])
                    repeat(rnd.nextInt(4, 6)) {
                        addAction(PlayAnimation::class, animationNames[22], true)
                    }
                    // Levitation is chosen 80% of the time (0 to 7 of 0 to 9); otherwise one more
                    // plain idle is played.
                    if (rnd.nextInt(10) < 8) {
                        addAction(PlayAnimation::class, animationNames[23], true)
                    } else {
                        addAction(PlayAnimation::class, animationNames[22], true)
                    }
                    addAction(PlayAnimation::class, animationNames[3], true)
                }

            }
        }
    }

    override fun onStart() {
        var startOffset = Vector2(0f)
        val walkRoute: Int
        // Short-circuiting means the extra random draw happens only in phase 2.
        val altRoute = phase == 2 && random().nextInt(2) == 0
        if (season == "autumn") {
            // Starts a quarter of the way along the sum of route points 0 and 2, with its x
            // component cleared.
            startOffset = getRoute().get(0).toVector().plus(getRoute().get(2).toVector()).times(.25f)
            startOffset.values()[0] = 0f
            walkRoute = 0
        } else if (altRoute) {
            walkRoute = 8
        } else if (random().nextInt(2) == 0) {
            walkRoute = 9
        } else {
            // Share falls in [0.2, 0.5); for example, a draw of 0.5 gives 0.35 of the summed route
            // vector.
            val share = random().nextFloat() * .3f + .2f
            startOffset = getRoute().get(0).toVector().plus(getRoute().get(2).toVector()).times(share)
            walkRoute = 0
        }

        addAction(BaseBehavior.Idle::class)

        // Autumn changes the skin directly and skips the headwear actions.
        if (season == "autumn") {
            getSpine().skeleton.setSkin("naked_flowers")
        } else {
            when (mood.headwear()) {
                Mood.Headwear.NAKED -> {
                    addAction(BaseBehavior.Naked::class)
                }

                Mood.Headwear.HEADBAND -> {
                    addAction(BaseBehavior.Headband::class)
                }

                Mood.Headwear.WINTER_HAT -> {
                    addAction(BaseBehavior.WinterHat::class)
                }
            }
        }

        // When already placed, the actor is moved straight to the target instead of walking there.
        if (isPlacedAt(1)) {
            val target = getRoute().get(walkRoute).toVector().plus(startOffset)
            worldActor.setWorldX(target.values()[0])
            worldActor.setWorldZ(target.values()[1])
        } else {
            addAction(Wait::class)
            addAction(PigScript.Pose::class, 0)
            if (mood.showsEmotion() && !isBusy()) {
                addAction(BaseBehavior.Emotion::class)
            }
            // The offset is set before WalkTo so the walk ends at the route point plus this
            // offset.
            addAction(SetOffset::class, startOffset.copy())
            addAction(WalkTo::class, walkRoute, true)
        }

        // The autumn branch returns before StateAction, Wait, Reset and Finish are added, so its
        // sequence ends after the slopes clip.
        if (season == "autumn") {
            addAutumnAnimations()
            super.onStart()
            return
        }
        when (phase) {
            0 -> addPlankAnimations()
            1 -> addWorkoutAnimations()
            2 -> addLotosAnimations()
        }

        addAction(StateAction::class, 2)
        addAction(Wait::class)
        addAction(PigScript.Reset::class)
        addAction(Finish::class)

        super.onStart()
    }

    /**
     * The lotus clips block base animations, keeping the pose from being overridden.
     */
    override fun allowBaseAnimation(baseAnim: String): Boolean {
        if (listOf(
                animationNames[3],
                animationNames[18],
                animationNames[19],
                animationNames[20],
                animationNames[21],
                animationNames[22],
                animationNames[23]
            ).contains(baseAnim)
        ) return false
        return super.allowBaseAnimation(baseAnim)
    }

    override fun getMoveSpeed(): Float {
        // Falls back to 0 when track 0 has no entry or the entry has no name.
        val entry: SpineTrackEntry = getSpine().state.getCurrent(0) ?: return 0f
        val animationName = entry.animationName ?: return 0f
        val progress = entry.trackTime / entry.trackDuration
        // Wheel idle moves at twice walk speed, the start clip at half, and the finish clip at
        // twice until 60% of its duration.
        return if (animationName == animationNames[0]) {
            2f * getWalkSpeed()
        } else if (animationName == animationNames[1]) {
            .5f * getWalkSpeed()
        } else if (animationName == animationNames[2]) {
            // The wheel stops moving for the last part of the finish animation
            if (!(progress < .6f)) return 0f
            // The negated test also returns 0 when progress is NaN, for example a zero duration
            // with zero time; at 1.8 of 3 seconds, progress is 0.6 and motion stops.
            2f * getWalkSpeed()
        } else {
            super.getMoveSpeed()
        }
    }

    fun setSeason(season: String?) {
        this.season = season
    }

    /**
     * Left empty, so nothing is added when the behavior idles.
     */
    override fun onIdle() {
    }
}
