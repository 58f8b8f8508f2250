package app.grandpa

import action.PlayRequirement
import actors.PigActor
import character.AnimationRequirement
import event.EventBus
import geom.Vector2
import kotlin.math.abs
import kotlin.math.min
import kotlin.reflect.KClass
import mood.MoodAnimations
import random.RandomUtil
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import script.Action
import script.ActionFactory
import script.AnimRequirement
import script.ClipRequirement
import script.ControllerRequirement
import script.DelayRequirement
import script.FinishRequirement
import script.IdleRequirement
import script.MoveAction
import script.ResetRequirement
import script.SoundRequirement
import script.WaitRequirement
import skeleton.SpineActor
import util.WeightedPicker

/**
 * Runs one scene on the grandpa's actor: a queue of actions built through the action factory,
 * the current action updated each tick, and the hooks that the scenes override. The start hooks
 * run once when the scene starts, the plan hooks each time the queue runs empty.
 *
 * The last constructor argument is the scene's saved state: 1 = start already at the spot,
 * skipping the walk in.
 */
abstract class BaseBehavior(
    val name: String,
    val controller: ScriptController,
    val actor: PigActor,
    private var state: Int
) {
    val body: PigActor
        get() = actor
    val actionFactory = ActionFactory()
    val eventBus: EventBus
        get() = controller.eventBus
    val moveOffset = Vector2(0f, 0f)
    var playMode: AnimationRequirement.Mode? = null
    var headMoves = false
    var walkMode = false
    var finished = false
        private set
    private val queue = ArrayDeque<Action>()
    private val itemAnimations = HashMap<String, Pair<String, Float>>()
    private var current: Action? = null
    private var started = false
    private var fixed = false
    private var repeating = false
    private var persistent = false
    private var rested = false
    private var speedFactor = 1f
    private var speed = 0f
    private var walkClip: SpineTrackEntry? = null
    private var velocity = 0f
    private var elapsed = 0f
    private var path: List<Int>? = null

    init {
        actionFactory.register(IdleAction::class) { IdleAction() }
        actionFactory.register(WalkAction::class) { WalkAction() }
        actionFactory.register(PlayS::class) { args -> PlayS(args[0] as Int) }
        actionFactory.register(StopS::class) { StopS() }
        actionFactory.register(Restore::class) { Restore() }
        actionFactory.register(DirectionS::class) { args -> DirectionS(args[0] as Int) }
        actionFactory.register(IdleRequirement::class) { IdleRequirement() }
        actionFactory.register(DelayRequirement::class) { args ->
            DelayRequirement(args[0] as? Vector2 ?: Vector2((args[0] as Number).toFloat(), (args[1] as Number).toFloat()))
        }
        actionFactory.register(MoveAction::class) { args -> MoveAction(args[0] as Int, args[1] as Enum<*>) }
        actionFactory.register(SoundRequirement::class) { args -> SoundRequirement(args[0] as Int) }
        actionFactory.register(ClipRequirement::class) { ClipRequirement() }
        actionFactory.register(ControllerRequirement::class) { ControllerRequirement() }
        actionFactory.register(FinishRequirement::class) { FinishRequirement() }
        actionFactory.register(ResetRequirement::class) { ResetRequirement() }
        actionFactory.register(WaitRequirement::class) { args -> WaitRequirement(args[0] as Int) }
        actionFactory.register(AnimRequirement::class) { args -> AnimRequirement(args[0] as String) }
        actionFactory.register(AnimationRequirement.Start::class) { args -> AnimationRequirement.Start(args[0] as Int) }
        actionFactory.register(PlayRequirement::class) { args ->
            PlayRequirement(args[0] as String, args[1] as Boolean, args[2] as Boolean, args[3] as Boolean)
        }
    }

    /** Plays the idle clip. */
    inner class IdleAction : Action() {
        override fun start() {
            playAnimation(0, IDLE, true)
            complete()
        }
    }

    /** Lets the moves that follow walk with the walk clip. */
    inner class WalkAction : Action() {
        override fun start() {
            startWalk()
            complete()
        }
    }

    /** Steps out of the house. */
    class PlayS(side: Int) : AnimationRequirement(side)

    /** Steps into the house. */
    class StopS : AnimationRequirement(null)

    /** Rests once, for a tired grandpa. */
    inner class Restore : Action() {
        private lateinit var clip: SpineTrackEntry

        override fun start() {
            clip = playAnimation(0, "rest", false)
        }

        override fun update(dt: Float) {
            if (!clip.isComplete) return
            rested = true
            complete()
        }
    }

    /** Faces right (1) or left (0). */
    inner class DirectionS(private val side: Int) : Action() {
        override fun getName() = "direction($side)"

        override fun start() {
            setFacing(if (side == 1) 1 else 2)
            complete()
        }
    }

    fun enqueue(type: KClass<*>, vararg args: Any?) {
        queue.addLast(create(type, args))
    }

    fun enqueueFirst(type: KClass<*>, vararg args: Any?) {
        queue.addFirst(create(type, args))
    }

    private fun create(type: KClass<*>, args: Array<out Any?>) = actionFactory.create(type, args).also { it.behavior = this }

    fun addAction(type: KClass<*>, vararg args: Any?) = enqueue(type, *args)

    fun actionFactories() = actionFactory

    fun eventBus() = eventBus

    fun getCurrentAction() = current

    fun getLandscape() = controller.landscape

    fun getContext() = controller.landscape.getContext()

    fun landscapePath() = controller.landscape.points

    fun getPointMap() = controller.landscape.points

    fun getRandomSource() = RandomUtil.shared

    fun getDisplayParent() = checkNotNull(actor.parent) { "${actor.name} is not shown" }

    fun getOffset() = moveOffset

    fun spineObject() = actor.spineObject

    fun hasFlag(flag: Int) = state == flag

    fun setPhase(phase: Int) {
        state = phase
    }

    fun setFixed(fixed: Boolean) {
        this.fixed = fixed
    }

    fun setRepeating(repeating: Boolean) {
        this.repeating = repeating
    }

    fun setPersistent(persistent: Boolean) {
        this.persistent = persistent
    }

    fun setInertia(inertia: SpineActor.Inertia) {
        actor.inertia = inertia
    }

    /** The path that walks to its points follow. */
    fun setPath(path: List<Int>) {
        this.path = path
    }

    /** The points a walk to the point passes: along the path when the point is on it. */
    fun routeTo(pointId: Int): List<Int> {
        val route = path ?: return listOf(pointId)
        return when (val i = route.indexOf(pointId)) {
            -1 -> listOf(pointId)
            0 -> route.reversed()
            else -> route.take(i + 1)
        }
    }

    fun setSpeedFactor(factor: Float) {
        speedFactor = factor
    }

    fun hasRested() = rested

    fun startWalk() {
        walkMode = true
    }

    fun playRandom(mode: AnimationRequirement.Mode) {
        playMode = mode
    }

    fun elapsedSeconds() = elapsed

    fun getElapsedTime() = elapsed

    fun timeScale() = controller.landscape.timeScale

    fun facing() = actor.direction

    fun getFacing() = actor.direction

    fun setFacing(direction: Int) {
        actor.direction = direction
    }

    fun currentPosition() = Vector2(actor.worldX, actor.worldZ)

    fun currentAnimations() = Array(2) { actor.spineObject.state.getCurrent(it)?.animationName ?: "" }

    fun playSound(name: String) = controller.sounds.play(name)

    /**
     * Plays the clip on the track at its animation speed, after the transition clips from the
     * clip playing there, blending in over the mix duration.
     */
    fun playAnimation(track: Int, animation: String, loop: Boolean): SpineTrackEntry {
        val state = actor.spineObject.state
        val playing = state.getCurrent(track)?.animationName ?: ""
        val transitions = transitionAnimations(playing, animation) ?: emptyArray()
        transitions.forEachIndexed { i, clip ->
            if (i == 0) state.setAnimation(track, clip, false) else state.addAnimation(track, clip, false)
        }
        val entry = if (transitions.isEmpty()) state.setAnimation(track, animation, loop) else state.addAnimation(track, animation, loop)
        entry.timeScale = animationSpeed(track, animation)
        entry.mixDuration = mixDuration(playing, animation)
        return entry
    }

    fun resetAnimation() {
        actor.spineObject.state.clearTracks()
    }

    /** Attaches an item to the body, playing the animation set for it. */
    @Suppress("UNUSED_PARAMETER")
    fun attachItem(
        track: Int, layer: Int, item: String, skin: String?, rotation: Float, scaleX: Float, offset: Vector2,
        pivot: Vector2 = Vector2(0f), pivotRotation: Float = 0f, angle: Float = 0f
    ) {
        val spine = actor.attachItem(item, offset)
        itemAnimations[item]?.let { (animation, speed) -> spine.setAnimation(0, animation, true).timeScale = speed }
    }

    fun detachItem(item: String) = actor.detachItem(item)

    /** The animation the item plays, now or once it is attached. */
    fun setItemAnimation(item: String, animation: String, speed: Float) {
        itemAnimations[item] = Pair(animation, speed)
        actor.getItem(item)?.setAnimation(0, animation, true)?.timeScale = speed
    }

    /**
     * Takes one tick's step toward the target at the walk speed, turning to face it; true once the
     * target is reached. In walk mode the walk clip plays, after the transition clip from the clip
     * playing. With inertia the speed builds up to the walk speed.
     */
    fun walkTowards(target: Vector2, dt: Float): Boolean {
        val gap = target.minus(currentPosition())
        val distance = gap.length()
        if (walkMode) {
            val state = actor.spineObject.state
            val playing = state.getCurrent(0)
            if (walkClip.let { it == null || playing !== it && it.trackTime > 0f }) {
                val turning = gap.x != 0f && (gap.x < 0f) != (actor.direction == 2)
                val transition = playing?.let { walkTransition(it.animationName, turning) }
                if (transition != null) playAnimation(0, transition, false)
                walkClip = if (transition == null) playAnimation(0, WALK, true) else state.addAnimation(0, WALK, true)
            }
            if (state.getCurrent(0) !== walkClip) return false
        }
        if (gap.x != 0f) actor.direction = if (gap.x < 0f) 2 else 1
        speed = if (actor.inertia == SpineActor.Inertia.NO_INERTIA) walkSpeed() else min(walkSpeed(), speed + acceleration() * dt)
        val step = speed * dt
        if (step >= distance) {
            actor.worldX = target.x
            actor.worldZ = target.y
            return true
        }
        actor.worldX += gap.x / distance * step
        actor.worldZ += gap.y / distance * step
        return false
    }

    /** Moves the body along x, its speed brought toward the velocity's x at the acceleration. */
    fun applyVelocity(target: Vector2, acceleration: Float, dt: Float) {
        val change = target.x - velocity
        velocity += if (abs(change) <= acceleration * dt) change else Math.copySign(acceleration * dt, change)
        actor.worldX += velocity * dt
    }

    fun finish() {
        finished = true
        log("$name finished")
        onFinish()
    }

    open fun priority(): Int = 0

    fun baseWalkSpeed() = WALK_SPEED

    open fun walkSpeed(): Float = baseWalkSpeed() * speedFactor

    open fun acceleration() = ACCELERATION

    /** The weight with which the head picks this clip among the mood clips and "head". */
    open fun headWeight(headAnim: String): Float = 1f

    open fun animationSpeed(i: Int, name: String): Float = 1f

    /** The clips played between the clip playing and the next one. */
    open fun transitionAnimations(cur: String, next: String): Array<String>? = null

    /** The seconds over which the next clip blends in. */
    open fun mixDuration(cur: String, next: String): Float = MIX

    /** The clip played on leaving the clip for a walk, given whether the walk turns the body. */
    open fun walkTransition(walkAnim: String, mood: Boolean): String? = null

    // Attach and detach hooks, run when the controller starts and ends the scene.
    open fun attach() {
    }

    open fun onSkeletonReady() {
    }

    open fun detach() {
    }

    // Start hooks, run once when the scene starts.
    open fun onStart() {
    }

    open fun initialize() {
    }

    open fun queueActions() {
    }

    // Plan hooks, run when the queue is empty.
    open fun planNextActions() {
    }

    open fun registerRequirements() {
    }

    open fun onComplete() {
    }

    // Tick hook, given the tick's milliseconds.
    open fun onUpdate(frameTime: Long) {
    }

    // Finish hook.
    open fun onFinish() {
    }

    fun update(dt: Float) {
        if (finished) return
        if (!started) {
            started = true
            onStart()
            initialize()
            queueActions()
        }
        elapsed += dt
        actor.spineObject.state.update(dt)
        updateHead()
        onUpdate((dt * 1000).toLong())
        runActions(dt)
    }

    private fun runActions(dt: Float) {
        var planned = false
        while (!finished) {
            var action = current
            if (action == null) {
                if (queue.isEmpty() && !planned) {
                    planned = true
                    planNextActions()
                    registerRequirements()
                    onComplete()
                }
                if (queue.isEmpty()) {
                    rest()
                    return
                }
                action = queue.removeFirst()
                current = action
                log("$name: ${action.getName()}")
                action.begin()
                action.start()
            } else {
                action.update(dt)
                action.tick(dt)
            }
            if (!action.isDone) return
            current = null
        }
    }

    /** With nothing left to do, a walking grandpa stops and stands idle. */
    private fun rest() {
        speed = 0f
        if (actor.spineObject.state.getCurrent(0)?.animationName == WALK) playAnimation(0, IDLE, true)
    }

    private fun updateHead() {
        if (!headMoves || actor.spineObject.state.getCurrent(1)?.isComplete == false) return
        val names = MoodAnimations.names + "head"
        playAnimation(1, WeightedPicker(names.map { Pair(headWeight(it), it) }.toTypedArray()).pick(), false)
    }

    companion object {
        const val IDLE = "idle"
        const val WALK = "walk"
        const val WALK_SPEED = 60f
        const val ACCELERATION = 120f
        const val MIX = 0.2f
    }
}

/** The scene's random; a scene may keep a random of its own under this name. */
val BaseBehavior.random: RandomUtil
    get() = RandomUtil.shared
