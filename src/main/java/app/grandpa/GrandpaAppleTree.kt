/*
 * Scripts a character's apple-tree scene. doStart queues a season-dependent series of kick and
 * shake actions. Each action plays a character animation, a matching animation on the "tree_spn"
 * spine and, in some seasons, one on an extra "tree_add" actor. It also plays sounds on "snd"
 * events and eases the character toward spot 8. onAttach must create the extra actor before those
 * actions run. A "rain" bus event replaces the queued actions with an ending sequence. finish
 * queues a similar ending and starts the fade that doTick applies to the extra actor.
 */
package app.grandpa

import script.Action
import script.ClipRequirement
import script.IdleRequirement
import script.SoundRequirement
import color.createColorTransform
import event.EventBus.EventListener
import event.EventBus.EventMessage
import geom.Transform
import geom.Vector2
import kotlin.math.exp
import emotion.Mood
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import character.AnimationRequirement
import actors.PigActor

class GrandpaAppleTree(controller: ScriptController, actor: PigActor, private val mood: Mood, options: Int = 0) : BaseBehavior("grandpa_apple_tree", controller, actor, options),
    EventListener {
    /**
     * Set only by finish. While true, doTick lowers the extra actor's alpha on every tick.
     */
    private var fading = false
    /**
     * Stays null until onAttach runs. Every use goes through ?. so a missing actor skips the extra
     * tree visuals.
     */
    private var treeAddActor: PigActor? = null
    /**
     * Character animations, indexed by the result of seasonalIndex. Membership in this array also
     * selects the custom time scale, turn animation and mix rules below.
     */
    private val animationPaths = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        "apple/collection",
        "apple/eat",
    )

    /**
     * Tree-spine animations. Kicks use 0, 4 or 6 by season, shakes use 1, megas use 2, 5 or 7,
     * ShakeMega2Action uses 3, and 8 is the idle that loops once an action is done.
     */
    private val animationNames = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle",
    )

    /**
     * Extra-actor animations, indexed by seasonVariantIndex. Entry 2 is also the animation the
     * actor is created with.
     */
    private val shakeAnimationNames = arrayOf(
        "kick_winter_tree",
        "shake_autumn_tree_mega",
        "shake_winter_tree_mega",
    )

    /**
     * Holds only "summer". It gates shake variant 0 and the collect-then-juggle-or-eat ending.
     */
    private val seasonNames = listOf("summer")

    /**
     * Computed once at construction. If getAnimationSpeed returns 2, every animation in
     * animationPaths plays at 0.5.
     */
    private val timeScale = 1f / getAnimationSpeed()

    init {
        // The lambda casts args[0] to Int, so a ShakeAction built through the factory needs an Int
        // as its first argument.
        getActionFactory().register(ShakeAction::class) { args -> ShakeAction(args[0] as Int) }
        getActionFactory().register(ShakeMega2Action::class) { ShakeMega2Action() }
    }

    override fun getAnimationTimeScale(trackIndex: Int, name: String): Float {
        return if (animationPaths.contains(name)) timeScale else super.getAnimationTimeScale(trackIndex, name)
    }

    override fun onAttach() {
        super.onAttach()
        setupActors()
        treeAddActor = createSpineActor("tree_add", shakeAnimationNames[2], 1f)
    }

    /**
     * For this scene's own animations, the turn animation is "rotation/0" only when the walk slot
     * is ignored, and null otherwise.
     */
    override fun getTurnAnimation(walkAnim: String, ignoreWalkSlot: Boolean): String? {
        return if (animationPaths.contains(walkAnim)) {
            if (ignoreWalkSlot) "rotation/0" else null
        } else {
            super.getTurnAnimation(walkAnim, ignoreWalkSlot)
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Switching to the juggle or eat animation starts with no blend from the current one.
        return if (next == animationPaths[3] || next == animationPaths[8]) {
            0f
        } else {
            super.getMixDuration(cur, next)
        }
    }

    override fun doDispose() {
        super.doDispose()
        // After this, rain events no longer reach onRainEvent.
        getEventBus().unsubscribe(this)
        getTreeAddSpine()?.setVisible(false)
    }

    override fun doStart() {
        addAction(IdleAction::class)
        addAction(WalkAction::class)
        // Option 1 places the character on spot 8 at once and starts with the look-in-the-sky
        // animation, skipping the approach steps.
        if (hasOption(1)) {
            val spot = getSpots().getSpot(8)
            val position = spot.getPosition()
            actor.setWorldX(position.getData()[0])
            actor.setWorldZ(position.getData()[1])
            addAction(ShakeAction::class, 4)
        } else {
            addAction(ClipRequirement::class)
            addAction(AnimationRequirement.Wait::class, 0)
            if (mood.isHappy() && !isInHurry()) {
                addAction(PauseAction::class)
            }
            addAction(SoundRequirement::class, 8)
        }
        // nextInt(1, 3) returns 1 or 2, so the inclusive loop adds 2 or 3 kicks. Each kick is
        // followed half the time by a sky look.
        val kickCount = getRandom().nextInt(1, 3)
        if (kickCount >= 0) {
            for (i in 0..kickCount) {
                addAction(ShakeAction::class, 0)
                if (getRandom().nextBoolean()) {
                    addAction(ShakeAction::class, 4)
                }
            }
        }
        // Winter applies createColorTransform(0f) to both apple slots. It then queues 2 or 3 plain
        // shakes and one mega shake, which seasonalIndex turns into the winter mega.
        if (getContext().getModel().getSeason().getId() == "winter") {
            getTreeSpine().setSlotColorTransform("apple_1", createColorTransform(0f))
            getTreeSpine().setSlotColorTransform("apple_2", createColorTransform(0f))
            val winterKickCount = getRandom().nextInt(1, 3)
            if (winterKickCount >= 0) {
                for (i in 0..winterKickCount) {
                    addAction(ShakeAction::class, 1)
                }
            }
            addAction(ShakeAction::class, 2)
        } else if (listOf("spring", "naked").contains(getContext().getModel().getSeason().getId())) {
            getTreeSpine().setSlotColorTransform("apple_1", createColorTransform(0f))
            getTreeSpine().setSlotColorTransform("apple_2", createColorTransform(0f))
        } else {
            // nextInt(3, 6) gives 3 to 5, so the loop queues 4 to 6 shakes.
            val shakeCount = getRandom().nextInt(3, 6)
            if (shakeCount >= 0) {
                for (i in 0..shakeCount) {
                    // Outside summer a draw of 0 fails takeIf and becomes 1. For example, an
                    // autumn draw of 0 queues ShakeAction(2), so only summer ever queues a plain
                    // kick here.
                    val shakeVariant = getRandom().nextInt(3).takeIf { it != 0 || seasonNames.contains(getContext().getModel().getSeason().getId()) } ?: 1
                    when (shakeVariant) {
                        0 -> addAction(ShakeAction::class, 0)
                        1 -> addAction(ShakeAction::class, 2)
                        2 -> addAction(ShakeMega2Action::class)
                    }
                }
            }
            // Summer ends with the collection animation, then either juggling or eating.
            if (seasonNames.contains(getContext().getModel().getSeason().getId())) {
                addAction(ShakeAction::class, 7)
                if (getRandom().nextBoolean()) {
                    addAction(ShakeAction::class, 3)
                } else {
                    addAction(ShakeAction::class, 8)
                }
            }
        }
        // The tree_shake message goes out before super.doStart. The rain subscription is only made
        // after it.
        getEventBus().dispatch(EventMessage("tree_shake", this, isGlobal = true))
        super.doStart()
        getEventBus().subscribe("rain", this)
    }

    override fun doTick(t: Long) {
        super.doTick(t)
        val dt = t.toFloat() / 1000f
        val tree = getTreeAddSpine()
        // Fade out the extra tree actor once finishing
        if (fading && tree != null) {
            // Reading t as milliseconds, alpha drops by 1/12 per second of ticks, so it goes from
            // 1 to 0 in 12 seconds.
            tree.setAlpha(tree.getAlpha() - dt / 12f)
        }
    }

    override fun onEvent(e: Any) {
        // Every event is cast to EventMessage. Only the rain subscription from doStart feeds this
        // listener.
        onRainEvent(e as EventMessage)
    }

    fun onRainEvent(event: EventMessage) {
        if (event.getName() != "rain") return
        val skip = listOf(AnimationRequirement.Play::class, IdleRequirement::class)
        // Play and IdleRequirement close the endings queued here and by finish. While either is
        // running, a new rain event leaves the ending in place.
        if (getCurrentActionType() in skip) return
        // Clears the queued shakes first, so the ending sequence runs next instead of after them.
        cancelActions()
        addAction(ResetAction::class)
        addAction(SoundRequirement::class, 2)
        addAction(StopAction::class)
        addAction(ClipRequirement::class)
        addAction(AnimationRequirement.Play::class)
        addAction(IdleRequirement::class)
    }

    /**
     * Unlike onRainEvent, this does not cancel queued actions before adding the ending.
     */
    override fun finish() {
        fading = true
        addAction(SoundRequirement::class, 2)
        addAction(ClipRequirement::class)
        addAction(AnimationRequirement.Play::class)
        addAction(IdleRequirement::class)
    }

    private fun getTreeSpine() = getTreeActor().getSpineObject()

    /**
     * Looked up on every call. The cast throws if no child has that name or it is not a PigActor.
     */
    private fun getTreeActor() = getContainer().getChildByName("tree_spn") as PigActor

    private fun getTreeAddSpine() = treeAddActor?.getSpineObject()

    /**
     * Maps a requested animationPaths index to its winter form. In winter, 0 becomes 5 (winter
     * kick) and 2 becomes 6 (winter mega), while 1, 3, 4, 7 and 8 pass through unchanged.
     */
    private fun seasonalIndex(i: Int) = when (i) {
        0 -> if (getContext().getModel().getSeason().getId() == "winter") 5 else 0
        2 -> if (getContext().getModel().getSeason().getId() == "winter") 6 else 2
        else -> i
    }

    /**
     * Tree animation for action indices 0 to 2. For example, an autumn ShakeAction(2) gives 5
     * (shake_autumn_tree_mega), and a winter kick gives 6.
     */
    private fun seasonShakeIndex(i: Int) = when (i) {
        0 -> {
            when (getContext().getModel().getSeason().getId()) {
                "autumn" -> 4
                "winter" -> 6
                else -> 0
            }
        }
        in 2 until 4 -> {
            when (getContext().getModel().getSeason().getId()) {
                "autumn" -> 5
                "winter" -> 7
                else -> i
            }
        }
        else -> i
    }

    // Index into shakeAnimationNames for the extra tree actor, or -1 when it is not shown
    private fun seasonVariantIndex(i: Int) = when (i) {
        // In winter both kicks and plain shakes show kick_winter_tree. Autumn shows the extra
        // actor only for indices 2 and 3, and other seasons never show it.
        0 -> if (getContext().getModel().getSeason().getId() == "winter") 0 else -1
        1 -> if (getContext().getModel().getSeason().getId() == "winter") 0 else -1
        in 2 until 4 -> {
            when (getContext().getModel().getSeason().getId()) {
                "autumn" -> 1
                "winter" -> 2
                else -> -1
            }
        }
        else -> -1
    }

    /**
     * actionIndex is the animationPaths index before the seasonal remap. Only indices 0 to 2 also
     * animate the tree.
     */
    inner class ShakeAction(private val actionIndex: Int) : Action() {
        private val actionLabel = "action($actionIndex)"

        /**
         * Returns "action(n)", so each ShakeAction's name carries its index.
         */
        override fun getName() = actionLabel

        override fun onStart() {
            val velocity = getVelocity()
            val zero = Vector2(0f)
            // Copies the Vector2(0f) components into velocity slots 0 and 2, which hold x and z.
            // Slot 1 keeps its value.
            velocity.getData()[0] = zero.getData()[0]
            velocity.getData()[2] = zero.getData()[1]
            val animIndex = seasonalIndex(actionIndex)
            val anim = playAnimation(0, animationPaths[animIndex], false)
            when (animIndex) {
                // The listener is chosen from the remapped index. Kicks, including the winter kick
                // 5, play kick.ogg, 1 plays treeshake.ogg and 2 plays treeshake2.ogg. Indices 3,
                // 4, 6, 7 and 8 get no character sound.
                0, 5 -> anim?.setListener(::onKickSoundEvent)
                1 -> anim?.setListener(::onTreeshakeSoundEvent)
                2 -> anim?.setListener(::onTreeshake2SoundEvent)
            }
            if (actionIndex < 3) {
                val shake = seasonShakeIndex(actionIndex)
                val shakeTrack = getTreeSpine().setAnimation(0, animationNames[shake], false, false)
                // The tree track adds kick2.ogg on its own "snd" events, alongside the character's
                // sound.
                shakeTrack.setListener(::onKick2SoundEvent)
                val index = seasonVariantIndex(actionIndex)
                if (index >= 0) {
                    treeAddActor?.setVisible(true)
                    // The extra actor copies the character's current scale each time it is shown.
                    treeAddActor?.setScale(actor.getScale())
                    getTreeAddSpine()?.setAnimation(0, shakeAnimationNames[index], false, false)
                }
            }
        }

        override fun onTick(t: Float) {
            val area = getSpots().getSpot(8).getPosition()
            // Ease the actor towards the tree spot
            val tx = area.getData()[0] + (actor.getWorldX() - area.getData()[0]) * exp(-t * 2f)
            actor.setWorldX(tx)
            val tz = area.getData()[1] + (actor.getWorldZ() - area.getData()[1]) * exp(-t * 2f)
            actor.setWorldZ(tz)
            val velocity = getVelocity()
            // Every tick keeps 70% of each velocity component. After three ticks about 34%
            // remains.
            setVelocity(Transform(velocity.getData()[0] * 0.7f, velocity.getData()[1] * 0.7f, velocity.getData()[2] * 0.7f))
            // idleWhenDone is the completion test handed to updateUntil.
            updateUntil(t) { idleWhenDone(this@GrandpaAppleTree) }
            treeAddActor?.let {
                // The extra actor follows the character and sits one unit lower in z.
                it.setWorldX(actor.getWorldX())
                it.setWorldY(actor.getWorldY())
                it.setWorldZ(actor.getWorldZ() - 1f)
            }
        }

        private fun idleWhenDone(behavior: GrandpaAppleTree): Boolean {
            val trackEntry = behavior.getTrackEntries()[0]
            val treeTrack = behavior.getTreeSpine().getState().getCurrent(0)
            // Requires both the character's and the tree's track 0 to be empty or complete. Only
            // then does the tree switch to its looping idle and the test return true.
            if ((trackEntry == null || trackEntry.isComplete()) && (treeTrack == null || treeTrack.isComplete())) {
                behavior.getTreeSpine().setAnimation(0, behavior.animationNames[8], true, false)
                return true
            }
            return false
        }

        private fun onKickSoundEvent(
            state: SpineAnimationState,
            type: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            // Only "snd" events (listener type 5) trigger a sound. Other listener calls are ignored.
            if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                trackSound(playSound("kick.ogg"))
            }
        }

        /**
         * Attached only when the remapped index is 1, the plain shake.
         */
        private fun onTreeshakeSoundEvent(
            state: SpineAnimationState,
            type: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                trackSound(playSound("treeshake.ogg"))
            }
        }

        /**
         * Attached only when the remapped index is 2, the non-winter mega shake.
         */
        private fun onTreeshake2SoundEvent(
            state: SpineAnimationState,
            type: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                trackSound(playSound("treeshake2.ogg"))
            }
        }

        /**
         * Listener on the tree-spine track, not on the character's animation.
         */
        private fun onKick2SoundEvent(
            state: SpineAnimationState,
            type: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                trackSound(playSound("kick2.ogg"))
            }
        }
    }

    /**
     * Works like ShakeAction(2) with three differences. Outside autumn and winter the tree plays
     * shake_apple_tree_mega2. treeshake2.ogg is attached even in winter. The name is always
     * "shakeMega2".
     */
    inner class ShakeMega2Action : Action() {
        override val actionName = "shakeMega2"

        override fun getName() = actionName

        override fun onStart() {
            val velocity = getVelocity()
            val zero = Vector2(0f)
            velocity.getData()[0] = zero.getData()[0]
            velocity.getData()[2] = zero.getData()[1]
            val animIndex = seasonalIndex(2)
            val anim = playAnimation(0, animationPaths[animIndex], false)
            anim?.setListener(::onTreeshake2SoundEvent)
            // For example, summer gives 3 (shake_apple_tree_mega2), and autumn gives 5, the same
            // tree animation that ShakeAction(2) uses in autumn.
            val index = when (getContext().getModel().getSeason().getId()) {
                "autumn" -> 5
                "winter" -> 7
                else -> 3
            }
            val track = getTreeSpine().setAnimation(0, animationNames[index], false, false)
            track.setListener(::onKick2SoundEvent)
            // Shows the extra actor only in autumn (entry 1) or winter (entry 2).
            val shake = seasonVariantIndex(2)
            if (shake >= 0) {
                treeAddActor?.setVisible(true)
                treeAddActor?.setScale(actor.getScale())
                getTreeAddSpine()?.setAnimation(0, shakeAnimationNames[shake], false, false)
            }
        }

        /**
         * Uses the same easing, damping, completion test and extra-actor tracking as
         * ShakeAction.onTick, so a change to one usually belongs in both.
         */
        override fun onTick(t: Float) {
            val area = getSpots().getSpot(8).getPosition()
            // Ease the actor towards the tree spot
            val tx = area.getData()[0] + (actor.getWorldX() - area.getData()[0]) * exp(-t * 2f)
            actor.setWorldX(tx)
            val tz = area.getData()[1] + (actor.getWorldZ() - area.getData()[1]) * exp(-t * 2f)
            actor.setWorldZ(tz)
            val velocity = getVelocity()
            setVelocity(Transform(velocity.getData()[0] * 0.7f, velocity.getData()[1] * 0.7f, velocity.getData()[2] * 0.7f))
            updateUntil(t) { idleWhenDone(this@GrandpaAppleTree) }
            treeAddActor?.let {
                it.setWorldX(actor.getWorldX())
                it.setWorldY(actor.getWorldY())
                it.setWorldZ(actor.getWorldZ() - 1f)
            }
        }

        private fun idleWhenDone(behavior: GrandpaAppleTree): Boolean {
            val trackEntry = behavior.getTrackEntries()[0]
            val treeTrack = behavior.getTreeSpine().getState().getCurrent(0)
            // Same completion rule as ShakeAction: both track-0 entries must be empty or complete
            // before the tree idle loops.
            if ((trackEntry == null || trackEntry.isComplete()) && (treeTrack == null || treeTrack.isComplete())) {
                behavior.getTreeSpine().setAnimation(0, behavior.animationNames[8], true, false)
                return true
            }
            return false
        }

        private fun onTreeshake2SoundEvent(
            state: SpineAnimationState,
            type: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                trackSound(playSound("treeshake2.ogg"))
            }
        }

        private fun onKick2SoundEvent(
            state: SpineAnimationState,
            type: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                trackSound(playSound("kick2.ogg"))
            }
        }
    }

    companion object
}
