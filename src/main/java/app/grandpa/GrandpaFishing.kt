/*
 * Runs a pig actor's fishing routine as a queue of actions: the constructor registers a factory
 * for each inner action, and onStart queues the skeleton swap, the walk-in or direct placement,
 * and the first cast. Once the queue runs dry, onIdle queues the next step: it picks randomly
 * between idling, sleeping, a catch or a failed cast, and after 180 seconds it queues the walk
 * home. The actions share caughtFish, goldenCaught, cleanupPending and the two alpha fields. Once
 * Fisherman has run, runAction hides the fish, the garbage and both glare attachments before each
 * action.
 */
package app.grandpa

import character.AnimationRequirement
import script.Action
import fh.AnimationAction
import script.ClipRequirement
import script.IdleRequirement
import script.MoveAction
import debug.DebugFlags
import q5.RandomGenerator
import q7.ColorTransform
import math.MathUtil
import u6.ColorTransformUtil
import motion.Easing
import actors.PigActor

class GrandpaFishing(
    controller: ScriptController,
    actor: PigActor,
    state: Int
) : BaseBehavior("grandpa_fishing", controller, actor, state) {
    /**
     * Attachment name picked by FishingSuccess.start; its update checks for "gold_fish" to choose
     * the glowing path. It is empty until the first catch.
     */
    private var caughtFish = ""

    private val rng = RandomGenerator(1)
    /**
     * The last alpha written by applyFishAlpha; it is the fourth of the eight floats sent to the
     * "fish" slot.
     */
    private var fishAlpha = 1.0f
    private var garbageAlpha = 1.0f

    private fun applyFishAlpha(value: Float) {
        fishAlpha = value
        getSpine().setSlotColorTransform(
            "fish",
            floatArrayOf(1.0f, 1.0f, 1.0f, fishAlpha, 0.0f, 0.0f, 0.0f, 0.0f)
        )
    }

    /**
     * Writes the same eight-float transform to every slot in garbageItems, so both garbage slots
     * always share one alpha.
     */
    private fun applyGarbageAlpha(value: Float) {
        garbageAlpha = value
        for (slot in garbageItems) {
            getSpine().setSlotColorTransform(
                slot,
                floatArrayOf(1.0f, 1.0f, 1.0f, garbageAlpha, 0.0f, 0.0f, 0.0f, 0.0f)
            )
        }
    }

    /**
     * Before each action, once cleanupPending is set, this clears the fish, the garbage and both
     * glare attachments. Props from an earlier catch or fail therefore never carry into the next
     * action.
     */
    override fun runAction(v: Action) {
        if (cleanupPending) {
            applyFishAlpha(0.0f)
            applyGarbageAlpha(0.0f)
            getSpine().setAttachment("glare", "")
            getSpine().setAttachment("glare_in_bucket", "")
        }
        super.runAction(v)
    }

    /**
     * Faces both the behavior and the actor toward direction 2. It then registers one factory per
     * inner action class, and each factory returns a new instance bound to this behavior.
     */
    init {
        setDirection(2)
        actor.setDirection(2)
        setTimeScale(1.0f)
        getActionFactories().register(Fisherman::class) { Fisherman() }
        getActionFactories().register(FishingStart::class) { FishingStart() }
        getActionFactories().register(FishingFinish::class) { FishingFinish() }
        getActionFactories().register(FishingIdle::class) { FishingIdle() }
        getActionFactories().register(FishingIdleSleep::class) { FishingIdleSleep() }
        getActionFactories().register(FishingFail::class) { FishingFail() }
        getActionFactories().register(FishingSuccess::class) { FishingSuccess() }
    }

    /**
     * When set to "goldenFish", onStart skips the walk-in and opens with FishingSuccess, which
     * forces a gold fish the first time.
     */
    var variant: String? = null
    /**
     * Keeps the forced gold catch and its 110-frame skip to a single catch per behavior instance.
     */
    private var goldenCaught = false
    /**
     * Set by Fisherman.start; until then runAction does no hiding.
     */
    private var cleanupPending = false

    /**
     * Fisherman is queued first, so the fisherman skeleton is loaded before any clip plays. With
     * flag 1 set or the golden variant, the actor is placed at nav point 18, taking world X from
     * data[0] and Z from data[1]. Otherwise it enters and moves to point 3 and then to point 18.
     * super.onStart runs only after everything is queued.
     */
    override fun onStart() {
        addAction(Fisherman::class)
        addAction(WalkAction::class)
        if (isFlagSet(1) || variant == "goldenFish") {
            val position = getNavGraph().getPoint(18).getPosition()
            actor.setWorldX(position.getData()[0])
            actor.setWorldZ(position.getData()[1])
        } else {
            addAction(ClipRequirement::class)
            addAction(AnimationRequirement.Enter::class, 0)
            addAction(MoveAction::class, 3, MoveAction.MoveMode.MOVE)
            addAction(MoveAction::class, 18, MoveAction.MoveMode.MOVE)
        }
        if (variant == "goldenFish") addAction(FishingSuccess::class)
        else addAction(FishingStart::class)
        super.onStart()
    }

    override fun onIdle() {
        val time = getElapsedSec()
        // Past 180 seconds it queues the full exit in order: finish clip, move HOME, clip, exit
        // animation and idle requirements.
        if (time > 180.0f) {
            addAction(FishingFinish::class)
            addAction(MoveAction::class, HOME, MoveAction.MoveMode.MOVE)
            addAction(ClipRequirement::class)
            addAction(AnimationRequirement.Exit::class)
            addAction(IdleRequirement::class)
        } else if (getRandom().nextInt(3) == 0) {
            addAction(FishingFail::class)
        } else {
            when (rng.nextInt(3)) {
                0 -> addAction(FishingIdle::class)
                1 -> addAction(FishingIdleSleep::class)
                2 -> addAction(FishingSuccess::class)
                3 -> addAction(FishingFail::class)
            }
        }

    }

    /**
     * Both fishing_start and finish-to-walk_normal blend over 0.9 s. fishing_fail gets a zero mix,
     * and every other pair falls through to the base class.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "fishing_start") return 0.9f
        if (cur == "fishing_finish" && next == "walk_normal") return 0.9f
        if (next == "fishing_fail") return 0.0f
        return super.getMixDuration(cur, next)

    }

    inner class FishingStart : AnimationAction("fishing_start") {
        override fun getName() = "startFishing"

        override fun start() {
            setDirection(1)
            super.start()
        }
    }

    /**
     * Clears the name at track 0, loads fisherman.skel, notifies onSkeletonChanged and arms
     * cleanupPending. It calls finish inside start, so it ends without needing updates.
     */
    inner class Fisherman : Action() {
        override fun getName() = "skel_fisherman"

        override fun start() {
            getTrackNames()[0] = ""
            getSpine().setSkeleton("fisherman.skel")
            onSkeletonChanged()
            cleanupPending = true

            finish()
        }
    }

    inner class FishingFinish : AnimationAction("fishing_finish") {
        override fun getName() = "stopFishing"

        override fun start() {
            setDirection(2)
            super.start()
        }

        /**
         * Advances track 0 with a callback that turns the actor to direction 1.
         */
        override fun update(deltaTimeSec: Float) {
            updateTrack(0, deltaTimeSec) {
                setDirection(1)
            }
        }
    }

    inner class FishingIdle : AnimationAction("fishing_idle") {
        override fun getName() = "fishing_idle"
    }

    /**
     * Takes the three sleep clip names in start, idle and end order.
     */
    inner class FishingIdleSleep : AnimationAction(
        listOf("fishing_sleep_start", "fishing_sleep_idle", "fishing_sleep_end"),
        false,
        false
    ) {
        override fun getName() = "fishing_idle_sleep"
    }

    inner class FishingSuccess : Action() {
        override fun getName() = "fishingSuccess"

        /**
         * Plays fishing_success directly on track 0 and draws a random fish; because fishTypes
         * contains gold_fish, a gold catch can happen without the variant. For the golden
         * variant's first catch, playback jumps to 110/30 ≈ 3.67 s.
         */
        override fun start() {
            val entry = playAnimation(0, "fishing_success", false, false)
            caughtFish = fishTypes.random()
            if (variant == "goldenFish" && !goldenCaught) {
                caughtFish = "gold_fish"
                goldenCaught = true
                // Frame 110 at 30 fps
                entry.setTrackTime(110 / 30.0f)
            }
            getSpine().setAttachment("fish", caughtFish)
            // Glare attachments are shown only for a gold fish and are cleared otherwise.
            if (caughtFish == "gold_fish") {
                getSpine().setAttachment("glare", "fx_0003_glare_1")
                getSpine().setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                getSpine().setAttachment("glare", "")
                getSpine().setAttachment("glare_in_bucket", "")
            }
            applyFishAlpha(1f)
            applyFishAlpha(-1f)
        }

        /**
         * For a gold fish, tintColor is the spine transform, lit by the "light" model at the
         * actor's distance and scaled by a wave alpha. Before 293/30 ≈ 9.77 s of track time the
         * fish and its glare carry it, with the glare at 75%. After that the bucket fish carries
         * it, and the bucket glare's alpha follows bucketT times 0.75.
         */
        override fun update(deltaTimeSec: Float) {
            if (caughtFish == "gold_fish") {
                // Frame 293 at 30 fps, when the fish lands in the bucket
                val burstDuration = 293 / 30.0f
                val entry = checkNotNull(getTrackEntries()[0])
                val alpha = Easing.wave(getElapsedSec(), 60.0f, 0.5f)
                val t = entry.getTrackTime()
                // Works on a copy, whereas the ground glow below edits the requested transform in
                // place.
                var tintColor = ColorTransformUtil.copy(getSpine().requestColorTransform())
                getContext().getLightModel().applyLight(tintColor, actor.distanceMeters, "light")
                tintColor = ColorTransformUtil.multiply(tintColor, ColorTransform(1.0f, 1.0f, 1.0f, alpha))
                if (t < burstDuration) {
                    val glareColor = ColorTransformUtil.multiply(
                        tintColor,
                        ColorTransform(1.0f, 1.0f, 1.0f, 0.75f)
                    )
                    getSpine().setSlotColorTransform("fish", tintColor, true)
                    getSpine().setSlotColorTransform("glare", glareColor, true)
                    getSpine().setSlotColorTransform(
                        "glare_in_bucket",
                        ColorTransformUtil.alphaTransform(0.0f)
                    )
                    getSpine().setSlotColorTransform("fish_in_bucket", ColorTransformUtil.alphaTransform(-1.0f))
                } else {
                    val bucketT = MathUtil.normalize(t, entry.getTrackDuration(), burstDuration)
                    val glareColor = ColorTransformUtil.multiply(
                        tintColor,
                        ColorTransform(1.0f, 1.0f, 1.0f, bucketT * 0.75f)
                    )
                    getSpine().setSlotColorTransform("fish_in_bucket", tintColor, true)
                    getSpine().setSlotColorTransform(
                        "glare",
                        ColorTransformUtil.alphaTransform(0.0f)
                    )
                    getSpine().setSlotColorTransform("glare_in_bucket", glareColor, true)
                    applyFishAlpha(-1f)
                }
                // burstT rises smoothly from 192/30 = 6.4 s to 449/30 ≈ 14.97 s. Each RGB channel
                // then gains its gold value times alpha·burstT·0.5. At full wave and burstT that
                // adds 0.5 to red, 0.45 to green and 0.15 to blue.
                if (!DebugFlags.simpleLighting) {
                    // Golden glow on the ground between frames 192 and 449
                    val burstT = MathUtil.smoothStep(192 / 30.0f, 449 / 30.0f, t)
                    val tint = getSpine().requestColorTransform()
                    val groundGold = ColorTransform(1.0f, 0.9f, 0.3f, alpha * burstT * 0.5f)
                    getContext().getLightModel().applyLight(tint, actor.distanceMeters, "ground")
                    tint[0] += groundGold.values()[0] * groundGold.values()[3]
                    tint[1] += groundGold.values()[1] * groundGold.values()[3]
                    tint[2] += groundGold.values()[2] * groundGold.values()[3]
                    getSpine().applyColorTransform()
                }
            } else {
                // For any other fish, both glares are hidden and fish_in_bucket gets the -1 alpha
                // transform.
                getSpine().setSlotColorTransform("glare", ColorTransformUtil.alphaTransform(0.0f), true)
                getSpine().setSlotColorTransform("glare_in_bucket", ColorTransformUtil.alphaTransform(0.0f))
                getSpine().setSlotColorTransform("fish_in_bucket", ColorTransformUtil.alphaTransform(-1.0f))
            }
            // Track 0 advances after the slot colors are set, in both branches.
            updateTrack(0, deltaTimeSec)
        }
    }
        /**
         * Holds the garbage slot names, the bucket item attachments and the possible catches;
         * FishingFail attaches one bucket item to both garbage slots.
         */
        companion object FishLists {
            val garbageItems = listOf("garbage", "garbage2")
            val bucketItems = listOf("banka", "boot", "cola")
            val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
        }

        inner class FishingFail : AnimationAction("fishing_fail") {
            override fun getName() = "fishingFail"

            /**
             * The clip starts first. Then one randomly picked bucket item goes to both garbage
             * slots, and their alpha is written as 1 and then -1.
             */
            override fun start() {
                super.start()
                val bucketItem = bucketItems.random()
                for (slot in garbageItems) {
                    getSpine().setAttachment(slot, bucketItem)
                }
                applyGarbageAlpha(1f)
                applyGarbageAlpha(-1f)
            }
        }


}
