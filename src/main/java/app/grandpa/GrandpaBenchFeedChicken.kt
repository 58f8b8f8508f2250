/*
 * Runs Grandpa's bench routine as a queue of requirements: doStart lines up the approach, the sit
 * and a first feeding step, and each time the queue drains, onRequirementsDone either appends
 * another bench action or appends the getup and closing steps. The getup branch is taken once rain
 * has arrived or more than 120 seconds have elapsed. The three inner Action classes each play one
 * bench clip on track 0 and advance time every frame. A rain event only sets a flag and adds a
 * ControllerRequirement, so the running action completes before the exit sequence is queued. The
 * rain subscription is made after super.doStart and dropped in doFinish.
 */
package app.grandpa

import animation.TrackRequirements
import actors.PigActor
import event.EventBus.EventListener
import event.EventBus.EventMessage
import geom.Vector2
import emotion.Mood
import script.Action
import script.ClipRequirement
import script.ControllerRequirement
import script.DelayRequirement
import script.IdleRequirement
import script.MoveAction
import script.SoundRequirement
import util.WeightedPicker

/**
 * Grandpa sits on the bench and feeds a chicken. Can be interrupted by rain.
 */
class GrandpaBenchFeedChicken(controller: ScriptController, actor: PigActor, private val mood: Mood, state: Int = 0) :
    BaseBehavior("grandpa_bench_chicken_feed", controller, actor, state), EventListener {
    /**
     * Order matters: index 0 is the sit clip, which SitStep and GetupStep both play, and
     * ActionStep indexes this array directly with 1 to 3, where 3 is the feeding clip.
     */
    private val animations = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")
    /**
     * Chooses each later ActionStep index, with weight 2 for the feeding clip and 1 for each of
     * the two idle clips.
     */
    private val actionPicker: WeightedPicker
    private var rainReceived = false
    /**
     * Playback rate for every bench clip, the inverse of the base duration, so a duration of 2
     * gives 0.5.
     */
    private var animScale: Float = 1 / duration
    /**
     * Reset at each ActionStep start, so each feeding clip triggers its sound at most once.
     */
    private var feedPending = true

    override fun getAnimSpeed(track: Int, name: String): Float {
        return if (name in animations) animScale else super.getAnimSpeed(track, name)
    }

    override fun resolveAnimation(walkAnim: String, isReverseDir: Boolean): String? {
        if (walkAnim == animations[0]) {
            return if (isReverseDir) "rotation/0" else null
        } else return super.resolveAnimation(walkAnim, isReverseDir)
    }

    override fun getBlendTime(cur: String, next: String): Float {
        // Replaying the sit clip over itself gets a fixed 0.1 blend instead of the base value.
        if (cur == next && cur == animations[0]) return 0.1f
        return super.getBlendTime(cur, next)
    }

    init {
        actionPicker = WeightedPicker(arrayOf(Pair(1f, 1), Pair(1f, 2), Pair(2f, 3)))
        isStanding = false
        pages.add(this.controller.globalPages)

        // These factories let addRequirement build the steps by class; ActionStep takes its clip
        // index from the first argument.
        actions.register(SitStep::class, { SitStep() })
        actions.register(ActionStep::class, { args -> ActionStep(args.get(0) as Int) })
        actions.register(GetupStep::class, { GetupStep() })
    }

    override fun onEvent(event: Any) {
        // The cast assumes the bus delivers an EventMessage; any other object throws
        // ClassCastException.
        onRainEvent(event as EventMessage)
    }

    fun onRainEvent(event: EventMessage) {
        if (event.type == "rain") {
            rainReceived = true
            addRequirement(ControllerRequirement::class)
        }
    }

    override fun doFinish() {
        super.doFinish()
        eventBus.unsubscribe(this)
    }

    override fun doStart() {
        addRequirement(IdleAction::class)
        addRequirement(WalkAction::class)
        addRequirement(ClipRequirement::class)
        addRequirement(TrackRequirements.Begin::class, 0)
        if (mood.isActive && !isDisabled) {
            addRequirement(FeedRequirement::class)
        }
        // The delay offset keeps the actor's world x and fixes the second coordinate at 65.
        val offset = Vector2(controller.worldScale().worldXOf(actor), 65f)
        addRequirement(DelayRequirement::class, offset)
        addRequirement(MoveAction::class, 34, MoveAction.Mode.MOVE_OFFSET)
        addRequirement(SitStep::class)
        // The first bench action is always the feeding clip; later ones come from actionPicker.
        addRequirement(ActionStep::class, 3)
        super.doStart()
        eventBus.subscribe("rain", this)
    }

    override fun onRequirementsDone() {
        // The flag and the 120 second limit are only checked when the queue drains, so neither
        // interrupts the running action.
        if (rainReceived || elapsed() > 120f) {
            addRequirement(GetupStep::class)
            addRequirement(SoundRequirement::class, 2)
            addRequirement(ClipRequirement::class)
            addRequirement(TrackRequirements.End::class)
            addRequirement(IdleRequirement::class)
            return
        }
        addRequirement(ActionStep::class, actionPicker.pick())
    }

    inner class GetupStep : Action() {
        private val label = "getup"
        override fun start() {
            playAnimation(0, animations[0], false, false, true)
        }

        override fun describe(): String {
            return label
        }

        override fun update(deltaSeconds: Float) {
            updateTrack(0, deltaSeconds)
            advanceTime(deltaSeconds)
        }
    }

    inner class SitStep : Action() {
        private val label = "sit"
        override fun start() {
            playAnimation(0, animations[0], false)
        }

        override fun describe(): String {
            return label
        }

        override fun update(deltaSeconds: Float) {
            updateTrack(0, deltaSeconds)
            advanceTime(deltaSeconds)
        }
    }

    inner class ActionStep(private val index: Int) : Action() {
        private val label = "action($index)"
        override fun start() {
            feedPending = true
            playAnimation(0, animations[index], false)
        }

        override fun describe(): String {
            return label
        }

        override fun update(deltaSeconds: Float) {
            // Progress is read before updateTrack advances the track this frame, so on a 2 second
            // clip the sound fires on the first update after track time passes 1 second.
            val trackEntry = trackEntries[0]
            // the feeding sound plays once, past the middle of the feed animation
            if (index == 3 && feedPending && trackEntry != null && trackEntry.trackTime / trackEntry.trackDuration > 0.5f) {
                controller.sounds().play(34)
                // Cleared so that later frames of the same clip do not replay sound 34.
                feedPending = false
            }
            updateTrack(0, deltaSeconds)
            advanceTime(deltaSeconds)
        }
    }

    companion object
}
