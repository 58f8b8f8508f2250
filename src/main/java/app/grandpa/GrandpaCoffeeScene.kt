/*
 * Runs a scripted scene in which the pig walks to path node 34 or is placed there, sits on the
 * bench and plays coffee clips until rain or 180 elapsed units end it with a get-up sequence. The
 * constructor registers factories so addTask can build the inner SitTask, ActionTask and
 * GetUpTask, and onLoad spawns a separate cup actor. onUpdate fades that cup's walk layer in with
 * progress. A "rain" event, or the elapsed limit checked in chooseNextTask, switches the queue
 * from random coffee actions to the get-up tasks.
 */
package app.grandpa

import character.AnimationRequirement
import actors.PigActor
import emotion.Mood
import event.EventBus.EventListener
import event.EventBus.EventMessage
import geom.Vector2
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.Action
import script.ClipRequirement
import script.ControllerRequirement
import script.DelayRequirement
import script.IdleRequirement
import script.MoveAction
import script.SoundRequirement

class GrandpaCoffeeScene(controller: ScriptController, actor: PigActor, private val mood: Mood, state: Int = 0) : BaseBehavior("grandpa_coffee", controller, actor, state), EventListener {
    private var rainStarted = false
    private var coffeeCup: PigActor? = null
    private var coffeeCupOn = false
    /**
     * Set once in init as the reciprocal of getLength(), so a length of 4 gives 0.25; getAnimSpeed
     * applies it to all four clips in animNames.
     */
    private var sitAnimSpeed: Float
    /**
     * Index roles: 0 is the sit clip, used for sitting, getting up and walk resolution; 1 to 3 are
     * the coffee clips that ActionTask plays by index.
     */
    private val animNames = arrayOf(
        "bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff"
    )

    init {
        sitAnimSpeed = 1 / getLength()
        setLooping(false)
        setMoveSpeed(0.65f)
        ownList.add(getWorld().sceneRoot)
        // These registrations let addTask(SomeTask::class, args) build the inner tasks; only
        // ActionTask reads its data, taking the first element as an Int index.
        getTaskFactory().register(
            ActionTask::class, { data -> this.createActionTask(data) }
        )
        getTaskFactory().register(
            SitTask::class, { this.createSitTask(it) }
        )
        getTaskFactory().register(
            GetUpTask::class, { this.createGetUpTask(it) }
        )
    }

    private fun createActionTask(data: Array<Any>): Action {
        return ActionTask(data[0] as Int)
    }

    private fun createSitTask(data: Array<Any>): Action {
        return SitTask()
    }

    private fun createGetUpTask(data: Array<Any>): Action {
        return GetUpTask()
    }

    private fun cupSpine(): SpineObject? = coffeeCup?.spine

    /**
     * Runs as the spawn callback: sets the cup's default mix to 0.5, loops "idle" on track 0 and
     * layers "idle_walk" on track 1 at alpha 0, so the walk layer stays hidden until onUpdate
     * raises it.
     */
    private fun setupSpineAnimations(cup: PigActor) {
        var spine: SpineObject?
        spine = this.cupSpine()
        spine?.setDefaultMix(0.5f)
        spine = this.cupSpine()
        spine?.setAnimation(0, "idle", true)
        var v = this.cupSpine()
        val e: SpineTrackEntry?
        if (v != null) {
            e = v.setAnimation(1, "idle_walk", true)
            if (e != null) {
                e.setAlpha(0f)
            }

        }

    }

    private fun isActionTask(task: Action): Boolean {
        return task is ActionTask
    }

    /**
     * Returns early when the state is unchanged, so repeated calls never attach the prop twice or
     * detach one that is absent.
     */
    private fun setCoffeeCup(value: Boolean) {
        if (value == coffeeCupOn) {
            return
        }

        coffeeCupOn = value
        if (value) {
            this.attachProp(1, 0, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        } else {
            this.detachProp("cup_of_coffee")
        }

    }

    override fun getAnimSpeed(trackIndex: Int, name: String): Float {
        return if (animNames.contains(name)) {
            sitAnimSpeed
        } else super.getAnimSpeed(trackIndex, name)
    }

    override fun onLoad() {
        super.onLoad()
        coffeeCup = this.spawnActor("cup_of_coffee", "idle", 1f, { actor: PigActor -> this.setupSpineAnimations(actor) })
    }

    /**
     * While the walk clip is the sit clip, moving resolves to "rotation/0" and standing resolves
     * to null; any other clip goes to the base class.
     */
    override fun resolveWalkAnim(walkAnim: String, moving: Boolean): String? {
        if (walkAnim == animNames[0]) {
            return if (moving) "rotation/0" else null
        }
        return super.resolveWalkAnim(walkAnim, moving)
    }

    /**
     * Sit to sit mixes in 0.1; a switch into the sit clip or into "coffee/idle_sniff" cuts with 0;
     * all other pairs use the base mix.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == next && cur == animNames[0]) {
            return 0.1f
        }
        if (next == animNames[0] || next == animNames[3]) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    /**
     * Clears the "grandpa_bench" message posted in initTasks, along with the cup and the rain
     * subscription, before the base cleanup runs.
     */
    override fun onDispose() {
        coffeeCup?.dispose()

        this.detachProp("cup_of_coffee")
        eventBus.unsubscribe(this)
        eventBus.clearEvents("grandpa_bench")
        super.onDispose()
    }

    /**
     * Other event types are ignored. On rain, queued ActionTasks are dropped and a
     * ControllerRequirement for this scene is queued.
     */
    fun handleRainEvent(e: EventMessage) {
        if (e.type == "rain") {
            rainStarted = true
            removeTasks({ task: Action -> this.isActionTask(task) })
            this.addTask(ControllerRequirement::class, this)
        }

    }

    override fun initTasks() {
        addTask(BaseBehavior.IdleAction::class)
        addTask(BaseBehavior.WalkAction::class)
        // The x comes from world settings for this actor and the y is fixed at 65; the same vector
        // places the actor and is passed to DelayRequirement.
        val offset = Vector2(getWorld().settings.getOffsetFor(actor), 65f)
        // With level 1 active, the actor is placed at node 34 plus offset at once; otherwise it
        // plays the clip and loop tasks, may avoid, waits, then moves to node 34 in offset mode.
        if (isLevelActive(1)) {
            val pos = getPathGraph().getNode(34).position
            actor.setWorldPositionXZ(pos.plus(offset))
        } else {
            addTask(ClipRequirement::class)
            addTask(AnimationRequirement.Loop::class, 0)
            if (mood.isGood && !isWalking) {
                addTask(BaseBehavior.AvoidAction::class)
            }
            addTask(DelayRequirement::class, offset)
            addTask(MoveAction::class, 34, MoveAction.Mode.MOVE_OFFSET)
        }

        // Sitting always comes first, then action 3, "coffee/idle_sniff".
        addTask(SitTask::class)
        addTask(ActionTask::class, 3)
        this.setCoffeeCup(true)
        super.initTasks()
        eventBus.subscribe("rain", this)
        eventBus.post(EventMessage("grandpa_bench", this, persistent = true))
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val spine = this.cupSpine()
        val state: SpineAnimationState? = spine?.getState()
        val e: SpineTrackEntry?
        if (state != null) {
            e = state.getCurrent(1)
        } else {
            e = null
        }

        // Blend the cup's walk track in with progress, clamped to 0..1
        if (e != null) {
            // Worked: progress 0.75 gives alpha 0.5; progress 1.5 or more gives 1.
            e.setAlpha(min(max(this.getProgress().value / 1.5f, 0f), 1f))
        }

    }

    /**
     * Every delivered event is cast to EventMessage, so another type would throw
     * ClassCastException.
     */
    override fun onEvent(event: Any) {
        this.handleRainEvent(event as EventMessage)
    }

    override fun chooseNextTask() {
        if (rainStarted || this.getElapsed() > 180f) {
            addTask(GetUpTask::class)
            addTask(SoundRequirement::class, 2)
            addTask(ClipRequirement::class)
            addTask(AnimationRequirement.Idle::class)
            addTask(IdleRequirement::class)
        } else {
            // nextInt(1, 4) yields 1, 2 or 3, so the random action is always a coffee clip and
            // never the sit clip at index 0.
            addTask(ActionTask::class, getRandom().nextInt(1, 4))
        }

    }

    inner class SitTask(): Action() {
        private val animName = "sit"

        override fun label(): String {
            return animName
        }

        override fun update(elapsed: Float) {
            this@GrandpaCoffeeScene.updateAnimation(0, elapsed)
            this@GrandpaCoffeeScene.setAnimSpeed(elapsed)
        }

        override fun start() {
            this@GrandpaCoffeeScene.playAnimation(0, animNames[0], false)
        }
    }

    inner class ActionTask(private val actionIndex: Int): Action() {
        override val actionName = "action(" + actionIndex + ")"

        override fun label(): String {
            return actionName
        }

        override fun update(elapsed: Float) {
            this@GrandpaCoffeeScene.updateAnimation(0, elapsed)
            this@GrandpaCoffeeScene.setAnimSpeed(elapsed)
        }

        override fun start() {
            // The cup prop is detached before the clip starts; actionIndex must be 0 to 3 or the
            // array access throws.
            setCoffeeCup(false)
            this@GrandpaCoffeeScene.playAnimation(0, animNames[actionIndex], false)
        }
    }

    inner class GetUpTask(): Action() {
        private val animName = "getup"

        override fun label(): String {
            return animName
        }

        override fun update(elapsed: Float) {
            this@GrandpaCoffeeScene.updateAnimation(0, elapsed)
            this@GrandpaCoffeeScene.setAnimSpeed(elapsed)
        }

        override fun start() {
            // The cup prop is reattached and the sit clip is replayed on track 0 with two extra
            // flags.
            setCoffeeCup(true)
            this@GrandpaCoffeeScene.playAnimation(0, animNames[0], false, false, true)
        }
    }


    companion object
}
