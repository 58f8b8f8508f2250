package app.grandpa

import action.PlayRequirement
import actors.PigActor
import character.AnimationRequirement
import geom.Vector2
import kotlin.math.min
import kotlin.random.Random
import kotlin.reflect.KClass
import mood.MoodAnimations
import random.RandomUtil
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import script.Action
import script.ActionFactory
import script.DelayRequirement
import script.IdleRequirement
import script.MoveAction
import skeleton.SpineActor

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
    val random: Random = RandomUtil.shared
    var moveOffset = Vector2(0f, 0f)
    var playMode: AnimationRequirement.Mode? = null
    var headMoves = false
    var walkMode = false
    var finished = false
        private set
    private val queue = ArrayDeque<Action>()
    private var current: Action? = null
    private var started = false
    private var fixed = false
    private var repeating = false
    private var speed = 0f

    init {
        actionFactory.register(IdleAction::class) { IdleAction() }
        actionFactory.register(WalkAction::class) { WalkAction() }
        actionFactory.register(IdleRequirement::class) { IdleRequirement() }
        actionFactory.register(DelayRequirement::class) { args ->
            DelayRequirement(args[0] as? Vector2 ?: Vector2((args[0] as Number).toFloat(), (args[1] as Number).toFloat()))
        }
        actionFactory.register(MoveAction::class) { args -> MoveAction(args[0] as Int, args[1] as Enum<*>) }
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

    fun enqueue(type: KClass<*>, vararg args: Any?) {
        queue.add(actionFactory.create(type, args).also { it.behavior = this })
    }

    fun addAction(type: KClass<*>, vararg args: Any?) = enqueue(type, *args)

    fun getCurrentAction() = current

    fun landscapePath() = controller.points

    fun getPointMap() = controller.points

    fun setFixed(fixed: Boolean) {
        this.fixed = fixed
    }

    fun setRepeating(repeating: Boolean) {
        this.repeating = repeating
    }

    fun setInertia(inertia: SpineActor.Inertia) {
        actor.inertia = inertia
    }

    fun startWalk() {
        walkMode = true
    }

    fun playRandom(mode: AnimationRequirement.Mode) {
        playMode = mode
    }

    fun playAnimation(track: Int, animation: String, loop: Boolean): SpineTrackEntry =
        actor.spineObject.state.setAnimation(track, animation, loop)

    /** Shows the grandpa and plays his clip of stepping out of the house. */
    fun homeOut(): SpineTrackEntry {
        actor.isVisible = true
        return playAnimation(0, "home_out", false)
    }

    /**
     * Takes one tick's step toward the target at the walk speed, turning to face it and playing
     * the walk clip in walk mode; true once the target is reached. With inertia the speed builds
     * up to the walk speed.
     */
    fun walkTowards(target: Vector2, dt: Float): Boolean {
        val gap = target.minus(Vector2(actor.worldX, actor.worldZ))
        val distance = gap.length()
        if (gap.x != 0f) actor.direction = if (gap.x < 0f) 2 else 1
        if (walkMode && actor.spineObject.state.getCurrent(0)?.animationName != WALK) playAnimation(0, WALK, true)
        speed = if (actor.inertia == SpineActor.Inertia.NO_INERTIA) walkSpeed() else min(walkSpeed(), speed + ACCELERATION * dt)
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

    fun finish() {
        finished = true
        log("$name finished")
    }

    open fun priority(): Int = 0

    open fun walkSpeed(): Float = WALK_SPEED

    /** The weight with which the head picks this clip among the mood clips and "head". */
    open fun headWeight(headAnim: String): Float = 1f

    open fun attach() {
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

    fun update(dt: Float) {
        if (finished) return
        if (!started) {
            started = true
            onStart()
            initialize()
            queueActions()
        }
        actor.spineObject.state.update(dt)
        updateHead()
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
                action.start()
            } else {
                action.update(dt)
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
        val weights = names.map { headWeight(it) }
        var pick = random.nextFloat() * weights.sum()
        val index = weights.indexOfFirst { pick -= it; pick < 0f }
        playAnimation(1, names[if (index < 0) names.size - 1 else index], false)
    }

    companion object {
        const val IDLE = "idle"
        const val WALK = "walk"
        const val WALK_SPEED = 60f
        const val ACCELERATION = 120f
    }
}
