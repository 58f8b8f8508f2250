/*
 * Runs grandpa's ice-fishing routine. setup walks him to node 18, or places him there in state 1.
 * It then queues the start, drill-hole and second-start FishingActions and attaches a hidden
 * bucket prop. Each onEnter either finishes once time exceeds 180, or queues two or three idle
 * casts followed by a success, or a fail one time in three. FishingAction plays the clip at its
 * index in winterAnimations and fills the fish or garbage slot from the companion lists. The
 * shared bucketContent lets update make the last fish in the list glow.
 */
package app.grandpa

import script.Action
import script.ClipRequirement
import script.IdleRequirement
import script.SoundRequirement
import math.ColorValue
import math.MathUtil
import geom.Vector2
import character.AnimationRequirement
import skeleton.SpineActor
import util.ColorMath
import util.Interpolation

class GrandpaWinterFishing(controller: ScriptController, actor: SpineActor, state: Int = 0) : BaseBehavior("grandpa_winter_fishing", controller, actor, state) {
    private val winterAnimations = arrayOf(
        "winter_fishing/start",
        "winter_fishing/drill_hole",
        "winter_fishing/start_2",
        "winter_fishing/finish",
        "winter_fishing/idle",
        "winter_fishing/success",
        "winter_fishing/fail",
    )

    /**
     * Reciprocal of duration, used as the speed of every winter_fishing clip.
     */
    private var inverseLength = 1 / duration

    override fun getSpeedFor(index: Int, name: String): Float {
        if(winterAnimations.contains(name)) {
            return inverseLength
        }
        return super.getSpeedFor(index, name)
    }

    override fun createActor() {
        super.createActor()
        // The hidden bucket joins the landscape root only when ready and the stage is not
        // disposed; setup attaches it by the name "bucket".
        val bucket = SpineActor(stageContext)
        bucket.isVisible = false
        bucket.name = "bucket"
        bucket.skin = "grandpa"
        bucket.folder = "grandpa"
        bucket.skeletons = arrayOf("bucket.skel")
        bucket.defaultAnimation = "animation"
        bucket.scale = 1f
        bucket.onReady {
            val rootStage = landscapeContext
            if(!rootStage.isDisposed) {
                rootStage.root.addChild(bucket)
            }
        }
    }

    /**
     * Fish chosen by the latest success; update reads it to decide whether to apply the glow.
     */
    private var bucketContent: String = ""

    init {
        actionRegistry.register(FishingAction::class) { FishingAction(it[0] as Int) }
    }

    override fun resetAttachments(v: Action) {
        // Resets the garbage, fish and glare slots that FishingAction fills, before the base reset
        // runs.
        spine.setAttachment("garbage", "")
        spine.setAttachment("fish", "")
        spine.setAttachment("fx_0003_glare_3", "")
        super.resetAttachments(v)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Start, success and fail cut in with no blend.
        val noBlendClips = listOf(winterAnimations[0], winterAnimations[5], winterAnimations[6])
        if(noBlendClips.contains(next)) return 0f
        return super.getTransitionTime(cur, next)
    }

    override fun setup() {
        addRequirement(IdleAction::class)
        addRequirement(WalkAction::class)
        if(isInState(1)) {
            val node = nodes.getNode(18)
            val v = node.position
            transform.setWorldX(v.toArray()[0])
            transform.setWorldZ(v.toArray()[1])
        } else {
            addRequirement(ClipRequirement::class)
            addRequirement(AnimationRequirement.Walk::class, 0)
        }
        addRequirement(SoundRequirement::class,40)
        addRequirement(AnimationRequirement.Extra::class,0)
        // Indices 0, 1 and 2 play start, drill_hole and start_2 in that order.
        addRequirement(FishingAction::class, 0)
        addRequirement(FishingAction::class, 1)
        addRequirement(FishingAction::class, 2)
        attach(1, 1, "bucket", null, 0f, 1f, Vector2(0f,-40f))
        super.setup()
    }

    override fun onEnter() {
        // Past 180, the routine closes with the finish clip, sound 2 and an idle.
        if(time > 180)
        {
            addRequirement(FishingAction::class, 3)
            addRequirement(SoundRequirement::class, 2)
            addRequirement(ClipRequirement::class)
            addRequirement(AnimationRequirement.Idle::class)
            addRequirement(IdleRequirement::class)
        }
        else
        {
            // nextInt(1,3) returns 1 or 2, so the range 0..n runs 2 or 3 idle actions.
            for (i in 0..rng.nextInt(1,3)) {
                addRequirement(FishingAction::class, 4)
            }
            // nextInt(3) == 0 has a chance of 1 in 3 and gives a fail; otherwise the catch
            // succeeds.
            if (rng.nextInt(3) == 0) addRequirement(FishingAction::class, 6)
            else addRequirement(FishingAction::class, 5)
        }
    }

    inner class FishingAction(private val actionIndex: Int) : Action() {
        override fun getName() = "action($actionIndex)"

        override fun start() {
            this@GrandpaWinterFishing.playAnimation(0, winterAnimations[actionIndex], false)
            when (actionIndex) {
                0 -> {
                    skin = "bucket"
                }
                5 -> {
                    bucketContent = getFishList().random()
                    spine.setAttachment("fish", bucketContent)
                    // Catching the last fish, gold_fish, also shows the glare attachment.
                    if(bucketContent == getFishList().last()) {
                        spine.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
                6 -> {
                    spine.setAttachment("garbage", getTrashList().random())
                }
            }
        }

        override fun update(tpf: Float) {
            // the last fish in the list glows: tint it by the scene light and add a warm highlight
            if(actionIndex == 5 && bucketContent == getFishList().last()) {
                // Only the gold fish glows. Until track time 185/30 ≈ 6.17, the fish and glare
                // slots get the scene-light tint with alpha a, the glare at 0.75 of it.
                val tintEnd = 185 / 30f
                val track = checkNotNull(trackEntries[0])
                val appear = 0.5f
                val a = Interpolation.interpolate(time, 60f, appear)
                val tint = ColorMath.copy(spine.requestColorTransform())
                stageContext.renderer.tint(tint, transform.distanceMeters, "light")
                val light = ColorValue(1f, 1f, 1f, a)
                val fishTint = ColorMath.multiply(tint, light)
                if (track.trackTime < tintEnd) {
                    val glareTint = ColorMath.multiply(fishTint, ColorValue(1f, 1f, 1f,  0.75f))
                    spine.setSlotColorTransform("fish",fishTint, true)
                    spine.setSlotColorTransform("fx_0003_glare_3",glareTint, true)
                }

                // The highlight strength comes from MathUtil.fraction of trackTime against 64/30 ≈
                // 2.13 and 213/30 = 7.1; its alpha is a × ramp × 0.5.
                val highlightRamp = MathUtil.fraction(64 / 30f, 213 / 30f, track.trackTime)
                val color = ColorValue(1.0f, 0.9f, 0.3f, a * highlightRamp * 0.5f)
                val colorTransform = spine.requestColorTransform()
                stageContext.renderer.tint(colorTransform, transform.distanceMeters, "ground")
                // Each RGB channel gains its colour value times alpha; with a and the ramp both at
                // 1, alpha is 0.5 and the channels gain 0.5, 0.45 and 0.15.
                colorTransform[0] += color.toArray()[0] * color.toArray()[3]
                colorTransform[1] += color.toArray()[1] * color.toArray()[3]
                colorTransform[2] += color.toArray()[2] * color.toArray()[3]
                spine.applyColorTransform()
            }
            // Every update schedules this block, and only the finish action (index 3) re-attaches
            // the bucket, with the same arguments as setup.
            this@GrandpaWinterFishing.schedule(0, tpf) {
                if(actionIndex == 3) {
                    this@GrandpaWinterFishing.attach(1, 1, "bucket", null, 0f, 1f, Vector2(0f,-40f))
                }
            }
        }
    }

    companion object {
        private val trashItems = listOf("banka", "boot", "cola")
        /**
         * Order matters: the last entry is the one that gets the glare and the highlight.
         */
        private val fishNames = listOf("fish_1", "fish_2", "fish_3", "gold_fish")

        fun getFishList(): List<String> {
            return fishNames
        }

        fun getTrashList(): List<String> {
            return trashItems
        }
    }
}
