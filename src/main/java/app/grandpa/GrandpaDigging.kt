/*
 * Runs a scripted digging behavior for the grandpa actor: it walks to a hole point, digs along a
 * horizontal line and ends in one of several outcomes before walking back. doStart picks the hole
 * point (36 or 20) and queues the approach, and planNextActions queues the next batch whenever it
 * is called, based on digMode, the current track-0 animation, mood, rain and run time. The inner
 * Action classes play Spine animations on track 0, move the actor and update shared state
 * (lineStart, holePosition, fading and the shovel and chest flags) that the planner and doTick
 * read. A "rain" event, listened for from the end of doStart onward, sends the planner into the
 * finishing sequence.
 */
package app.grandpa

import script.Action
import script.ClipRequirement
import script.ControllerRequirement
import script.DelayRequirement
import script.FinishRequirement
import script.IdleRequirement
import script.MoveAction
import actions.PlaceRequirement
import actions.PriorityRequirement
import script.SoundRequirement
import emotion.Mood
import event.EventBus
import actors.PigActor
import geom.Vector2
import kotlin.math.sqrt
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import character.AnimationRequirement

/**
 * Listens on the EventBus only for "rain". The variant is passed to the base class, where it
 * reaches getAnimationSpeed as behaviorVariant.
 */
class GrandpaDigging(
    controller: ScriptController,
    actor: PigActor,
    private val mood: Mood,
    variant: Int = 0
) :
    BaseBehavior(
        "grandpa_digging",
        controller,
        actor,
        variant
    ), EventBus.EventListener {
    companion object {}

    /**
     * One-shot animation step: animIndex selects from animNames, so 1 is dig_start2, 3 is
     * dig_finish2, 5 is dig_sweat and 16 is forgot_something.
     */
    inner class DigAction(private val animIndex: Int) : Action() {
        private val name = "action($animIndex)"
        override fun start() {
            this@GrandpaDigging.playAnimation(
                0,
                this@GrandpaDigging.animNames[animIndex],
                false
            )
        }

        override fun tick(dt: Float) {
            this@GrandpaDigging.tickAnimation(0, dt)
        }

        override fun getName(): String {
            return this.name
        }
    }

    /**
     * Records the actor's current position as the start of a dig line and completes at once;
     * planNextActions measures lineOffset from it to decide when to turn around.
     */
    inner class BeginLineAction() : Action() {
        private val name = "beginLine"
        override fun start() {
            this@GrandpaDigging.lineStart = this@GrandpaDigging.getPosition()
            this@GrandpaDigging.complete(FinishRequirement::class)
        }

        override fun getName(): String {
            return this.name
        }
    }

    /**
     * Plays dig_hole together with the extra "diging_add" actor. Ending 0 to 3 selects the
     * follow-up: 0 climbs out, 1 throws out oil, 2 throws out treasure and 3 throws out the
     * shovel.
     */
    inner class DigDeepAction(private val ending: Int) : Action() {
        private val name = "digDeep"

        /**
         * Sound events are bound only to this track entry, so only snd_ events inside dig_hole
         * play sounds.
         */
        override fun start() {
            val te = this@GrandpaDigging.playAnimation(
                0,
                this@GrandpaDigging.animNames[6],
                false
            )
            this@GrandpaDigging.bindEventListener(te)
            // The extra actor copies the grandpa's direction so its hole animation is mirrored the
            // same way.
            this@GrandpaDigging.digAddActor?.setDirection(this@GrandpaDigging.actor.getDirection())

            // A default mix of 0 makes the extra spine snap straight into dig_hole instead of
            // blending from its previous animation.
            this@GrandpaDigging.getDigAddSpine()?.setDefaultMix(0f)

            this@GrandpaDigging.getDigAddSpine()?.setAnimation(0, this@GrandpaDigging.extraNames[0], false)

            // Each ending is hooked to completion of the dig_hole entry. A null entry means no
            // follow-up is scheduled for any ending.
            when (this.ending) {
                0 -> {
                    te?.runOnComplete {
                        finishDigDeep()
                    }
                }
                1 -> {
                    te?.runOnComplete {
                        onDigDone()
                    }
                }
                2 -> te?.runOnComplete {
                    onTreasureFound()
                }
                3 -> te?.runOnComplete {
                    onDigFinish()
                }
            }
        }

        /**
         * Re-placed on every tick so the extra actor follows the grandpa, drawn 4 units higher on
         * Y at the same X and Z.
         */
        override fun tick(dt: Float) {
            this@GrandpaDigging.digAddActor?.setVisible(true)
            this@GrandpaDigging.digAddActor?.setWorldX(this@GrandpaDigging.actor.getWorldX())
            this@GrandpaDigging.digAddActor?.setWorldY(this@GrandpaDigging.actor.getWorldY() + 4f)
            this@GrandpaDigging.digAddActor?.setWorldZ(this@GrandpaDigging.actor.getWorldZ())

            // The block passed here sets fading, which doTick uses to fade the extra spine. It
            // also shows the chest for ending 2 and both shovels for ending 3.
            this@GrandpaDigging.tickAnimationThen(0, dt) {
                this@GrandpaDigging.fading = true
                when (this.ending) {
                    2 -> this@GrandpaDigging.applyChest(true)
                    3 -> {
                        this@GrandpaDigging.applyLeftShovel(true)
                        this@GrandpaDigging.applyRightShovel(true)
                    }
                }
            }
        }

        /**
         * Ending 0: climb_out with the shovel hidden.
         */
        private fun finishDigDeep() {
            this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animNames[10], false)
            this@GrandpaDigging.applyLeftShovel(false)
        }

        /**
         * Ending 1: throw_out_oil followed by scratch_head, while the extra spine switches to
         * oil_jet.
         */
        private fun onDigDone() {
            this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animNames[7], false)
            this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animNames[15], false, true)
            this@GrandpaDigging.getDigAddSpine()?.setAnimation(0, this@GrandpaDigging.extraNames[2], false)
            this@GrandpaDigging.applyLeftShovel(false)
        }

        /**
         * Ending 2: throw_out_treasure, with its snd_ events bound, followed by climb_out_treasure
         * and hole_treasure.
         */
        private fun onTreasureFound() {
            this@GrandpaDigging.bindEventListener(
                this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animNames[9], false)
            )
            this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animNames[12], false, true)
            this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animNames[14], false, true)
            this@GrandpaDigging.applyLeftShovel(false)
        }

        /**
         * Ending 3: throw_out_shovel, climb_out_shovel and hole_shovel. Sound events are bound on
         * the first and last of these but not on climb_out_shovel.
         */
        private fun onDigFinish() {
            this@GrandpaDigging.bindEventListener(
                this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animNames[8], false)
            )
            this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animNames[11], false, true)
            this@GrandpaDigging.bindEventListener(
                this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animNames[13], false, true)
            )
        }

        override fun getName(): String {
            return this.name
        }
    }

    /**
     * Walks while looping the dig animation until the run limit in tick is reached. The distance
     * is in world X units.
     */
    inner class DigsAction(private val distance: Int) : Action() {
        private val name = "digs($distance)"

        /**
         * Resetting holePosition here is what makes the covered check in tick measure this run
         * alone.
         */
        override fun start() {
            this@GrandpaDigging.holePosition = this@GrandpaDigging.getPosition()

            val te = this@GrandpaDigging.playAnimation(
                0,
                this@GrandpaDigging.animNames[0],
                true
            )
            this@GrandpaDigging.bindEventListener(te)
        }

        /**
         * Speed comes from getWalkSpeed, which is non-zero only in the push window of the dig
         * loop, so the actor advances in short bursts.
         */
        override fun tick(dt: Float) {
            val facingSign = i5.p_2.c(this@GrandpaDigging.getFacing())
            val speedMod =
                this@GrandpaDigging.getWalkSpeed()

            // When the actor is outside the push window and speed is 0, a fixed duration of 6 is
            // passed to moveBy instead of the walk duration.
            val duration = if (speedMod > 0f) {
                this@GrandpaDigging.getWalkDuration()
            } else {
                6f
            }

            // Movement is horizontal only, with a Y of 0. For example, a speed of 40 and a sign of
            // -1 give (-40, 0).
            val velocity = Vector2(speedMod * facingSign, 0f)
            this@GrandpaDigging.moveBy(velocity, duration, dt)

            // Distance is measured from holePosition, which start() resets to the current
            // position, so distance is the length of this one run rather than a distance from the
            // original hole.
            val covered =
                Math.abs(
                    this@GrandpaDigging.actor.getWorldX()
                            - this@GrandpaDigging.holePosition.toArray()[0]
                )

            // stops on rain, after 180 of run time or once distance units have been covered
            if (this@GrandpaDigging.rainStarted || this@GrandpaDigging.getRunTime() > 180f
                || covered >= this.distance
            ) {
                this@GrandpaDigging.complete(FinishRequirement::class)
            }
        }

        override fun getName(): String {
            return this.name
        }
    }

    /**
     * Shows or hides the left-hand shovel and completes in the same start call, so it takes no
     * time in the queue.
     */
    inner class ShowSpadeAction(private val show: Boolean) : Action() {
        private val name = "showSpade($show)"

        override fun start() {
            this@GrandpaDigging.applyLeftShovel(this.show)
            this@GrandpaDigging.complete(FinishRequirement::class)
        }

        override fun getName(): String {
            return this.name
        }
    }

    /**
     * Plays dig_treasure once and attaches the chest when the block passed to tickAnimationThen
     * runs.
     */
    inner class TreasureAction() : Action() {
        private val name = "treasure"
        override fun start() {
            this@GrandpaDigging.playAnimation(
                0,
                this@GrandpaDigging.animNames[2],
                false
            )
        }

        override fun tick(dt: Float) {
            this@GrandpaDigging.tickAnimationThen(0, dt) {
                showChestAfterTreasure()
            }
        }

        private fun showChestAfterTreasure() {
            this@GrandpaDigging.applyChest(true)
        }

        override fun getName(): String {
            return this.name
        }
    }

    /**
     * Indexes into this array are used throughout the class: 0 is the dig loop, 4 is the turn used
     * while digging and 6 is dig_hole. Indexes 7 to 14 are the ending animations, and 15 and 16
     * are mini-scene clips.
     */
    private val animNames = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )

    /**
     * Animation names for the extra "diging_add" spine: 0 is played by DigDeepAction, 2 is the
     * initial animation in doInit and the oil ending.
     */
    private val extraNames =
        arrayOf(
            "dig_hole",
            "idle",
            "oil_jet"
        )

    /**
     * Fixed at construction. getAnimationSpeed recomputes the same expression for dig_hole and
     * throw_out_oil instead of using this value.
     */
    private val scaleFactor = 1f / getSpeedFactor()
    /**
     * Chosen once per instance, either 0 or 1. Mode 0 digs repeated lines, and mode 1 digs one
     * line and then ends with DigDeepAction.
     */
    private val digMode = getRandom().nextInt(2)

    /**
     * Set only by onRainEvent. Once true, both planNextActions and DigsAction.tick treat it like
     * the 180 run-time limit.
     */
    private var rainStarted = false
    private var holePosition = Vector2(0f, 0f)
    /**
     * X origin of the current dig line, written by BeginLineAction and read by planNextActions.
     */
    private var lineStart = Vector2(0f, 0f)

    /**
     * Once true, doTick lowers the extra spine's alpha on every tick.
     */
    private var fading = false
    /**
     * Hole point index chosen in doStart, either 36 or 20. It is reused as the MoveAction target
     * when walking back.
     */
    private var holeType = 0

    /**
     * Created in doInit. It stays null before then, and every use goes through a safe call.
     */
    private var digAddActor: PigActor? = null
    /**
     * These flags make the apply functions no-ops when the requested state is already set, so
     * attachItem and detachItem are not called twice in a row.
     */
    private var leftShovelShown = false
    private var rightShovelShown = false
    private var chestShown = false

    /**
     * Each factory builds its action from the argument array given to addAction, for example
     * addAction(DigsAction::class, 10) leads to DigsAction(10).
     */
    init {
        setExclusive(true)
        getActionFactories().register(DigAction::class) { createDigAction(it) }
        getActionFactories().register(BeginLineAction::class) { createBeginLineAction(it) }
        getActionFactories().register(DigsAction::class) { createDigsAction(it) }
        getActionFactories().register(DigDeepAction::class) { createDigDeepAction(it) }
        getActionFactories().register(TreasureAction::class) { createTreasureAction(it) }
        getActionFactories().register(ShowSpadeAction::class) { createShowSpadeAction(it) }
    }

    private fun getDigAddSpine(): SpineObject? {
        return this.digAddActor?.getSpineObject()
    }

    /**
     * args[0] must be an Int. A missing argument throws an index error, and a different type
     * throws ClassCastException. The same holds for the other factories that read args[0].
     */
    private fun createDigAction(args: Array<out Any?>): Action {
        return DigAction(args[0] as Int)
    }

    private fun createBeginLineAction(args: Array<out Any?>): Action {
        return BeginLineAction()
    }

    private fun createDigsAction(args: Array<out Any?>): Action {
        return DigsAction(args[0] as Int)
    }

    private fun createDigDeepAction(args: Array<out Any?>): Action {
        return DigDeepAction(args[0] as Int)
    }

    private fun createTreasureAction(args: Array<out Any?>): Action {
        return TreasureAction()
    }

    private fun createShowSpadeAction(args: Array<out Any?>): Action {
        return ShowSpadeAction(args[0] as Boolean)
    }

    /**
     * Attaches the shovel with slot arguments 1 and 0, where applyLeftShovel uses 0 and 0. The
     * offset (-65, 55) is rotated by -130 and paired with 130.
     */
    private fun applyRightShovel(value: Boolean) {

        if (value == rightShovelShown) {
            return
        }

        rightShovelShown = value

        if (rightShovelShown) {
            attachItem(
                1,
                0,
                "shovel",
                null,
                0f,
                1f,
                Vector2(-65f, 55f).rotate(-130f),
                Vector2(0f),
                0f,
                130f)
        } else {
            detachItem("shovel")
        }
    }

    private fun applyLeftShovel(value: Boolean) {
        if (value == leftShovelShown) {
            return
        }

        leftShovelShown = value

        if (leftShovelShown) {
            attachItem(
                0,
                0,
                "shovel",
                null,
                0f,
                1f,
                Vector2(-65f, 55f).rotate(-130f),
                Vector2(0f),
                0f,
                130f)
        } else {
            detachItem("shovel")
        }
    }

    /**
     * Attaches the chest with a (0, 10) offset. Hiding it goes through detachItem("chest").
     */
    private fun applyChest(value: Boolean) {
        if (value == chestShown) {
            return
        }

        chestShown = value

        if (chestShown) {
            attachObject(
                0,
                2,
                "chest",
                null,
                0f,
                1f,
                Vector2(0f, 10f))
        } else {
            detachItem("chest")
        }
    }

    /**
     * Disposes the extra actor, detaches both items and removes the rain listener before the base
     * class disposes.
     */
    override fun doDispose() {
        this.digAddActor?.dispose()
        detachItem("chest")
        detachItem("shovel")
        this.getEventBus().removeListener(this)
        super.doDispose()
    }

    /**
     * dig_hole and throw_out_oil read getSpeedFactor() again on each call. The other digging
     * animations use the value cached at construction, and names not in animNames fall back to the
     * base class.
     */
    override fun getAnimationSpeed(behaviorVariant: Int, animName: String): Float {
        val scale: Float
        if (animName == this.animNames[6] ||
            animName == this.animNames[7]
        ) {
            scale = 1f / this.getSpeedFactor()
        } else if (animName in this.animNames) {
            scale = this.scaleFactor
        } else {
            scale = super.getAnimationSpeed(behaviorVariant, animName)
        }

        return scale
    }

    /**
     * The extra actor is created with the grandpa's current scale, on layer 1, starting on
     * oil_jet. DigDeepAction and doTick depend on it existing.
     */
    override fun doInit() {
        super.doInit()

        createAttachedActor("chest", "animation", 1f)
        createAttachedActor("shovel", "animation", 1f)

        val digAddActor =
            createAttachedActor("diging_add", this.extraNames[2], actor.getScale())
        digAddActor.setLayer(1)
        this.digAddActor = digAddActor
    }

    /**
     * While moving, the dig loop and dig_sweat turn with diging/rotation, and any other animation
     * in animNames turns with "rotation/0". When not moving, all of these return null. Other names
     * are left to the base class.
     */
    override fun getTurnAnimation(animName: String, isTickMove: Boolean): String? {
        when (animName) {
            this.animNames[0], this.animNames[5] -> {
                return if (isTickMove) {
                    this.animNames[4]
                } else {
                    null
                }
            }
            in this.animNames -> {
                return if (isTickMove) {
                    "rotation/0"
                } else {
                    null
                }
            }
            else -> {
                return super.getTurnAnimation(animName, isTickMove)
            }
        }
    }

    /**
     * Returns 0 if track 0 is empty or has no animation name. For the dig loop, the speed is 0
     * outside the push window.
     */
    override fun getWalkSpeed(): Float {
        var speedMod = 0f

        val te = this.getMainSpine().getState().getCurrent(0)
        te?.let { entry ->
            val animName = entry.getAnimationName()
            animName?.let {
                val trackTime = entry.getTrackTime()
                val dur = entry.getTrackDuration()

                // The progress fraction through the current loop. For example, trackTime 3.4 and
                // duration 2 give 1.7 % 1 = 0.7, which is inside the window, so the speed is 0.5
                // times the base speed. A zero duration gives NaN here, which no range contains.
                val time = trackTime / dur % 1f
                when (animName) {
                    this.animNames[0] -> {
                        // moves only during the push phase of the dig loop
                        val start = 0.67391306f
                        val end = 0.8152174f
                        if (time in start..end) {
                            speedMod = 0.5f * getBaseSpeed()
                        }
                    }
                    else -> {
                        speedMod = super.getWalkSpeed()
                    }
                }
            }
        }

        return speedMod
    }

    /**
     * Transitions use a mix of 0 when leaving hole_shovel or when entering dig_start2,
     * dig_finish2, throw_out_shovel or throw_out_treasure, so those animations start without
     * blending.
     */
    override fun getMixDuration(
        curAnimName: String,
        nextAnimName: String
    ): Float {
        val time: Float

        when (curAnimName) {
            this.animNames[13] -> {
                time = 0f
            }
            else -> when (nextAnimName) {
                in listOf(
                    this.animNames[1], this.animNames[3],
                    this.animNames[8], this.animNames[9]
                ) -> {
                    time = 0f
                }
                else -> {
                    time = super.getMixDuration(curAnimName, nextAnimName)
                }
            }
        }

        return time
    }

    /**
     * Builds the opening queue before super.doStart. The rain listener is added only after that
     * call.
     */
    override fun doStart() {
        var digDelta: Vector2 = Vector2(0f)

        // Each of the two hole points is equally likely.
        this.holeType = listOf(36, 20).random()

        // For point 20, digDelta is 0.99 times the vector from point 3 to point 20, and
        // holePosition is point 20's position with digDelta added. The same digDelta is later
        // passed to DelayRequirement.
        if (this.holeType == 20) {
            digDelta = getPoints().getPoint(this.holeType).getPosition()
                .sub(getPoints().getPoint(3).getPosition())
                .mul(0.99f)
                .also {
                    this.holePosition = getPoints().getPoint(this.holeType)
                        .getPosition().add(it)
                }
        } else {
            this.holePosition = getPoints().getPoint(this.holeType).getPosition()
        }

        this.addAction(IdleAction::class)
        this.addAction(WalkAction::class)

        // In mode 1 the actor is placed directly at the hole, using the vector's second component
        // as world Z, and the walk-in is skipped. Point 20 also switches to mode 2.
        if (this.checkMode(1)) {
            actor.setWorldX(this.holePosition.toArray()[0])
            actor.setWorldZ(this.holePosition.toArray()[1])
            if (this.holeType == 20) {
                this.setMode(2)
            }
        } else {
            // With nextInt(5), the prelude is queued in 1 of 5 runs.
            if (this.getRandom().nextInt(5) == 0) {
                this.addPrelude(this.holeType)
            }

            // Sets the spade to shown in the walk-in branch. Low mood adds a standing step only
            // when the actor is not busy.
            this.addAction(ShowSpadeAction::class, true)
            this.addAction(ClipRequirement::class)
            this.addAction(AnimationRequirement.Idle::class, 0)
            if (this.mood.isLow() && !isBusy()) {
                this.addAction(StandRequirement::class)
            }

            // Point 20 uses sound requirement 3, then a delay and an offset move. Point 36 passes
            // its own index to SoundRequirement.
            if (this.holeType == 20) {
                this.addAction(SoundRequirement::class, 3)
                this.addAction(DelayRequirement::class, digDelta)
                this.addAction(MoveAction::class, this.holeType, MoveAction.MoveType.MOVE_OFFSET)
            } else {
                this.addAction(SoundRequirement::class, this.holeType)
            }

            this.addAction(PlaceRequirement::class)
        }

        super.doStart()

        this.getEventBus().addListener("rain", this)
    }

    /**
     * Prelude: idle, optional stand, a sound requirement (3 for point 20, otherwise 34),
     * placement, the forgot_something clip (index 16), a loop and priority 1000.
     */
    private fun addPrelude(holePoint: Int) {
        this.addAction(AnimationRequirement.Idle::class, 0)

        if (this.mood.isLow() && !isBusy()) {
            this.addAction(StandRequirement::class)
        }

        if (holePoint == 20) {
            this.addAction(SoundRequirement::class, 3)
        } else {
            this.addAction(SoundRequirement::class, 34)
        }

        this.addAction(PlaceRequirement::class)
        this.addAction(DigAction::class, 16)
        this.addAction(SoundRequirement::class, 2)
        this.addAction(ClipRequirement::class)
        this.addAction(AnimationRequirement.Loop::class)
        this.addAction(PriorityRequirement::class, 1000)
    }

    /**
     * Appends the next batch to the queue. Which branch runs depends on rain or run time first,
     * then on digMode and on whether track 0 is playing the dig loop.
     */
    override fun planNextActions() {
        val digLoop = listOf(this.animNames[0])
        val currentAnim = this.getCurrentAnimations()[0]

        when {
            // Finishing sequence: dig_finish2, show the spade, walk back to holeType, then loop
            // and go idle.
            this.rainStarted || this.getRunTime() > 180f -> {
                this.addAction(DigAction::class, 3)
                this.addAction(ShowSpadeAction::class, true)

                this.addAction(MoveAction::class, this.holeType, MoveAction.MoveType.MOVE)
                this.addAction(SoundRequirement::class, 2)
                this.addAction(ClipRequirement::class)
                this.addAction(AnimationRequirement.Loop::class)
                this.addAction(IdleRequirement::class)
            }
            else -> when (this.digMode) {
                0 -> {
                    when (currentAnim) {
                        in digLoop -> {
                            if (getRandom().nextInt(5) == 0) {
                                this.addAction(TreasureAction::class)

                                this.addAction(MoveAction::class, this.holeType, MoveAction.MoveType.MOVE)
                                this.addAction(SoundRequirement::class, 2)
                                this.addAction(ClipRequirement::class)
                                this.addAction(AnimationRequirement.Loop::class)
                                this.addAction(IdleRequirement::class)
                            } else {
                                // A lower mood level makes digLonger more likely. For example, a
                                // level of 0.75 gives sqrt(0.25) = 0.5, so there is a 50% chance.
                                // A level above 1 gives NaN, and digLonger is then always false.
                                val hardnessFactor = sqrt((1f - this.mood.getLevel()).toDouble()).toFloat()
                                val digLonger = getRandom().nextFloat() < hardnessFactor

                                // Once the actor is more than 125 units from the line start, it
                                // pauses (when digLonger), turns (0 when right of the start, 1
                                // when left), starts a new line and digs 10 units. For example, x
                                // 300 with a start of 150 gives +150, so it turns 0.
                                val lineOffset = actor.getWorldX() - this.lineStart.toArray()[0]
                                when {
                                    lineOffset > 0f && Math.abs(lineOffset) > 125f -> {
                                        if (digLonger) {
                                            this.addAction(DigAction::class, 5)
                                        }

                                        this.addAction(AnimationRequirement.Turn::class, 0)
                                        this.addAction(BeginLineAction::class)
                                        this.addAction(DigsAction::class, 10)
                                    }
                                    lineOffset < 0f && Math.abs(lineOffset) > 125f -> {
                                        if (digLonger) {
                                            this.addAction(DigAction::class, 5)
                                        }

                                        this.addAction(AnimationRequirement.Turn::class, 1)
                                        this.addAction(BeginLineAction::class)
                                        this.addAction(DigsAction::class, 10)
                                    }
                                    // Without a turn, both branches cover 140 units: 75 plus 65
                                    // with a dig_sweat pause between them, or 140 in one run.
                                    digLonger -> {
                                        this.addAction(DigsAction::class, 75)

                                        this.addAction(DigAction::class, 5)

                                        this.addAction(DigsAction::class, 65)
                                    }
                                    else -> this.addAction(DigsAction::class, 140)
                                }
                            }
                        }
                        else -> {
                            // Start of digging when the dig loop is not playing: hide the spade,
                            // play dig_start2, begin a line and dig a short run of 10 units.
                            this.addAction(ShowSpadeAction::class, false)

                            this.addAction(DigAction::class, 1)
                            this.addAction(BeginLineAction::class)
                            this.addAction(DigsAction::class, 10)
                        }
                    }
                }
                // Mode 1 runs the same start, then finishes in a single plan with a deep dig and
                // the walk back.
                1 -> {
                    this.addAction(ShowSpadeAction::class, false)

                    this.addAction(DigAction::class, 1)

                    this.addAction(BeginLineAction::class)
                    this.addAction(DigsAction::class, 10)

                    // nextInt(4) picks the DigDeepAction ending 0 to 3, each equally likely.
                    val ending = this.getRandom().nextInt(4)
                    this.addAction(DigDeepAction::class, ending)

                    this.addAction(MoveAction::class, this.holeType, MoveAction.MoveType.MOVE)
                    this.addAction(SoundRequirement::class, 2)
                    this.addAction(ClipRequirement::class)
                    this.addAction(AnimationRequirement.Loop::class)
                    this.addAction(IdleRequirement::class)
                }
            }
        }
    }

    /**
     * Any event that is not an EventBus.Event throws ClassCastException here.
     */
    override fun onEvent(event: Any) {
        this.onRainEvent(event as EventBus.Event)
    }

    /**
     * Only "rain" sets the flag. The ControllerRequirement is queued on every rain event received.
     */
    fun onRainEvent(event: EventBus.Event) {
        if (event.getType() == "rain") {
            this.rainStarted = true
            this.addAction(ControllerRequirement::class)
        }
    }

    /**
     * dt is read as milliseconds, so alpha drops by 1/9 per second. For example, dt 16 lowers it
     * by about 0.0018.
     */
    override fun doTick(dt: Long) {
        super.doTick(dt)

        val spineObject = this.getDigAddSpine()
        if (this.fading && spineObject != null) {
            spineObject.setAlpha(spineObject.getAlpha() - dt / 1000f / 9f)
        }
    }

    /**
     * Other listener event types are ignored.
     */
    private fun bindEventListener(te: SpineTrackEntry?) {
        te?.setListener { _, type, _, eventName ->
            when (type) {
                SpineTrackEntry.EVENT -> {
                    // spine events named "snd_<name>" play <name>.ogg
                    if (
                        eventName.startsWith("snd_")
                    ) {
                        // For example, "snd_shovel" becomes "shovel" and plays shovel.ogg.
                        val soundName = eventName.substring(4)

                        playSound("$soundName.ogg")
                    }
                }
            }
        }
    }
}
