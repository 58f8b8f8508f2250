package app.grandpa

import action.PlayRequirement
import actions.CueRequirement
import actions.PlaceRequirement
import actions.PriorityRequirement
import actors.PigActor
import animation.TrackRequirements
import character.AnimationRequirement
import event.EventBus
import geom.Transform
import geom.Vector2
import kotlin.math.abs
import kotlin.math.min
import kotlin.reflect.KClass
import mood.MoodAnimations
import random.RandomUtil
import rs.core.log
import rs.lib.mp.spine.SpineObject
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
import script.PoseRequirement
import script.ResetRequirement
import script.SoundRequirement
import script.TargetRequirement
import script.WaitRequirement
import rs.lib.mp.gl.actor.Actor
import skeleton.SpineActor
import sound.MusicPlayer
import sound.Sound
import util.WeightedPicker
import village.ScriptSpineBase
import village.script.PairedScript

/**
 * Runs one scene on the grandpa's actor: a queue of actions built through the action factory,
 * the current action updated each tick, and the hooks that the scenes override. The scenes name
 * the same hook in several ways: every name of a start hook runs once when the scene starts,
 * every name of a plan hook each time the queue runs empty, and each name of a value hook calls
 * the next by default, so that whichever one a scene overrides is the one used.
 *
 * The last constructor argument is the scene's saved state: 1 = start already at the spot,
 * skipping the walk in.
 */
abstract class BaseBehavior(
    val name: String,
    val controller: ScriptController,
    override val actor: PigActor,
    private var state: Int
) : ScriptSpineBase(), EventBus.Sender {
    // The grandpa's actor, under each of the names the scenes give it.
    val body: PigActor
        get() = actor
    val view: PigActor
        get() = actor
    override val transform: PigActor
        get() = actor
    val pose: PigActor
        get() = actor
    val localTransform: PigActor
        get() = actor
    val worldActor: PigActor
        get() = actor
    val animationState: SpineObject
        get() = actor.spineObject

    /** The grandpa's skin. */
    var skin: String
        get() = actor.spineObject.skeleton.skin
        set(value) {
            actor.spineObject.skeleton.skin = value
        }

    // The action factory and the event bus, likewise.
    @get:JvmName("factory")
    val actionFactory = ActionFactory()
    val actions: ActionFactory
        get() = actionFactory
    val actionRegistry: ActionFactory
        get() = actionFactory

    @get:JvmName("bus")
    val eventBus: EventBus
        get() = controller.eventBus
    val scriptController: ScriptController
        get() = controller
    val actorRig
        get() = controller.landscape
    val pathSource
        get() = controller.landscape.points
    val nodes
        get() = controller.landscape.points
    val stageContext
        get() = controller.landscape.getContext()
    val landscapeContext
        get() = controller.landscape.getView()
    @get:JvmName("displayParent")
    val container
        get() = getDisplayParent()
    val moveOffset = Vector2(0f, 0f)
    var walkTarget = Vector2(0f, 0f)
    lateinit var mapRoute: landscape.MapRoute
    val road
        get() = mapRoute.path

    /** The scene's time factor: its clips play at one over it. */
    val duration = 1f
    val startIndex = HOME
    val pages = mutableListOf<Any>()
    val ownList = mutableListOf<Any>()
    val isDisabled: Boolean
        get() = moodShown
    val isAttached: Boolean
        get() = moodShown
    val hasCompanion: Boolean
        get() = moodShown
    val isDebug = false
    var isStanding = true
    var playMode: AnimationRequirement.Mode? = null
    var headMoves = false
    var walkMode = false
    val isWalking: Boolean
        get() = walkMode
    @get:JvmName("names")
    val trackNames = arrayOf("", "")

    @get:JvmName("entries")
    val trackEntries: List<SpineTrackEntry?>
        get() = List(2) { actor.spineObject.state.getCurrent(it) }
    val tracks: List<SpineTrackEntry?>
        get() = trackEntries
    val currentAnims: Array<String>
        get() = currentAnimations()

    // The seconds the scene has run.
    val heading: Float
        get() = elapsed
    val time: Float
        get() = elapsed
    @get:JvmName("elapsedSecondsProperty")
    val elapsedTime: Float
        get() = elapsed

    /** "walk" while the grandpa walks, else "idle". */
    var currentName = IDLE
        private set

    /** The seconds a walk clip lasts, and the units a second of it covers. */
    @get:JvmName("walkClipSeconds")
    val walkDuration = SpineTrackEntry.DEFAULT_CLIP_SECONDS
    val walkSpeedFactor = WALK_SPEED

    /** The sign of the facing along x. */
    val units: Float
        get() = if (actor.direction == 2) -1f else 1f
    var isFinished = false
        private set
    override val isActive: Boolean
        get() = started && !isFinished

    @set:JvmName("assignLooping")
    var looping = true
    @set:JvmName("assignAutoLoop")
    var autoLoop = false
    var interruptible = true
        private set
    private val queue = ArrayDeque<Action>()
    private val itemAnimations = HashMap<String, Pair<String, Float>>()
    private val sounds = mutableListOf<Sound>()
    private val displayOffset = Transform(0f)
    private val timers = mutableListOf<Pair<Float, () -> Unit>>()
    private val ignored = mutableListOf<Actor>()
    private var lookTarget: Actor? = null
    private var baseSpeed = WALK_SPEED
    private var current: Action? = null
    private var started = false
    private var fixed = false
    private var repeating = false
    private var persistent = false
    private var moodShown = false
    private var exclusive = false
    private var factor = 1f
    private var layerIndex = 0
    private var speed = 0f
    private var walkClip: SpineTrackEntry? = null
    private var elapsed = 0f
    private var path: List<Int>? = null
    private var pairedScript: PairedScript? = null

    /**
     * Each factory builds its action from the arguments given to enqueue. A wrong type or a
     * missing argument throws there, when the action is queued.
     */
    init {
        actionFactory.register(IdleAction::class) { IdleAction() }
        actionFactory.register(WalkAction::class) { WalkAction() }
        actionFactory.register(TurnAction::class) { TurnAction() }
        actionFactory.register(EnterAction::class) { EnterAction() }
        actionFactory.register(InitAction::class) { InitAction() }
        actionFactory.register(Idle::class) { Idle() }
        actionFactory.register(Restore::class) { Restore() }
        actionFactory.register(AvoidAction::class) { AvoidAction() }
        actionFactory.register(FeedRequirement::class) { FeedRequirement() }
        actionFactory.register(PauseAction::class) { PauseAction() }
        actionFactory.register(StandRequirement::class) { StandRequirement() }
        actionFactory.register(SweatAction::class) { SweatAction() }
        actionFactory.register(Emotion::class) { Emotion() }
        actionFactory.register(PetAction::class) { PetAction() }
        actionFactory.register(RotationRequirement::class) { RotationRequirement() }
        actionFactory.register(Naked::class) { Naked() }
        actionFactory.register(Headband::class) { Headband() }
        actionFactory.register(WinterHat::class) { WinterHat() }
        actionFactory.register(ResetAction::class) { ResetAction() }
        actionFactory.register(StopAction::class) { StopAction() }
        actionFactory.register(StateAction::class) { args -> StateAction(args[0] as Int) }
        actionFactory.register(StepRequirement::class) { args -> StepRequirement(args[0] as Int) }
        actionFactory.register(DirectionS::class) { args -> DirectionS(args[0] as Int) }
        actionFactory.register(IdleRequirement::class) { IdleRequirement() }
        // Takes a Vector2, or one or two numbers for x and y: enqueue(DelayRequirement::class, 2)
        // gives Vector2(2f, 0f).
        actionFactory.register(DelayRequirement::class) { args ->
            DelayRequirement(args[0] as? Vector2 ?: Vector2((args[0] as Number).toFloat(), (args.getOrNull(1) as Number? ?: 0f).toFloat()))
        }
        actionFactory.register(MoveAction::class) { args -> MoveAction(args[0] as Int, args[1] as Enum<*>) }
        actionFactory.register(SoundRequirement::class) { args -> SoundRequirement(args[0] as Int) }
        actionFactory.register(TargetRequirement::class) { args -> TargetRequirement(args[0] as Float, args[1] as Boolean) }
        actionFactory.register(ClipRequirement::class) { ClipRequirement() }
        actionFactory.register(ControllerRequirement::class) { ControllerRequirement() }
        actionFactory.register(FinishRequirement::class) { FinishRequirement() }
        actionFactory.register(ResetRequirement::class) { ResetRequirement() }
        // Given a point, the requirement is to have walked there, with the offset when asked.
        actionFactory.register(WaitRequirement::class) { args ->
            if (args.size > 1) fh.WalkTo(args[0] as Int, args[1] as Boolean) else WaitRequirement(args[0] as Int)
        }
        actionFactory.register(AnimRequirement::class) { args -> AnimRequirement(args[0] as String) }
        actionFactory.register(PoseRequirement::class) { args -> PoseRequirement(args[0] as String) }
        actionFactory.register(PlayRequirement::class) { args ->
            PlayRequirement(args[0] as String, args[1] as Boolean, args[2] as Boolean, args[3] as Boolean)
        }
        actionFactory.register(AnimationRequirement.Turn::class) { args -> AnimationRequirement.Turn(args[0] as Int) }
        actionFactory.register(ch.PigScript.Turn::class) { args -> ch.PigScript.Turn(args[0] as Int) }
        actionFactory.register(action.Wait::class) { args -> action.Wait(args.getOrNull(0) as Int?) }
        actionFactory.register(action.Walk::class) { action.Walk() }
        actionFactory.register(action.Stop::class) { action.Stop() }
        actionFactory.register(action.Idle::class) { action.Idle() }
        actionFactory.register(PlaceRequirement::class) { PlaceRequirement() }
        actionFactory.register(PriorityRequirement::class) { args -> PriorityRequirement(args[0] as Int) }
        actionFactory.register(script.ReadyRequirement::class) { script.ReadyRequirement() }
        actionFactory.register(CueRequirement::class) { args -> CueRequirement(args[0] as String) }
        actionFactory.register(action.FollowRequirement::class) { action.FollowRequirement() }
        actionFactory.register(action.ReactionRequirement::class) { action.ReactionRequirement() }
        actionFactory.register(script.AnimateAction::class) { args -> script.AnimateAction(args[0] as String) }
        actionFactory.register(fh.PlayAnimation::class) { args -> fh.PlayAnimation(args[0] as String, args.getOrNull(1) as Boolean? ?: false) }
        actionFactory.register(fh.SetOffset::class) { args -> fh.SetOffset(args[0] as Vector2) }
        actionFactory.register(fh.WalkTo::class) { args -> fh.WalkTo(args[0] as Int, args[1] as Boolean) }
        actionFactory.register(fh.Finish::class) { fh.Finish() }
        // Every kind in these maps takes one optional Int, and gets null when no argument is
        // given.
        val homeSteps = AnimationRequirement.kinds + TrackRequirements.kinds + mapOf(
            PlayS::class to ::PlayS, StopS::class to ::StopS, EnterRequirement::class to ::EnterRequirement,
            ExitRequirement::class to ::ExitRequirement, ch.PigScript.Pose::class to ch.PigScript::Pose,
            ch.PigScript.Reset::class to ch.PigScript::Reset
        )
        for ((kind, make) in homeSteps) actionFactory.register(kind) { args -> make(args.getOrNull(0) as Int?) }
    }

    /** Stands idle: plays the idle clip, unless the scene already plays its own. */
    open inner class IdleAction : Action() {
        override fun start() {
            // An empty track 0 gets idle; a clip already on the track is left alone.
            if (actor.spineObject.state.getCurrent(0) == null) playAnimation(0, IDLE, true)
            complete()
        }
    }

    /** Lets the moves that follow walk with the walk clip. */
    open inner class WalkAction : Action() {
        override fun start() {
            startWalk()
            complete()
        }
    }

    inner class InitAction : IdleAction()

    inner class Idle : IdleAction()

    inner class TurnAction : WalkAction()

    inner class EnterAction : WalkAction()

    // Stepping out of the house and back in.
    class PlayS(side: Int? = null) : AnimationRequirement(side)

    class StopS(side: Int? = null) : AnimationRequirement(side)

    class EnterRequirement(side: Int? = null) : AnimationRequirement(side)

    class ExitRequirement(side: Int? = null) : AnimationRequirement(side)

    /** Shows the grandpa's mood once, before the scene's work: plays the clip and waits for its end. */
    open inner class MoodAction(private val clip: String) : ClipRequirement() {
        override fun start() {
            // Set when the mood clip starts, not when it ends. Nothing in this class sets it back,
            // so isDisabled, isBusy and the like stay true for the rest of the scene.
            moodShown = true
            playAnimation(0, clip, false)
        }
    }

    inner class Restore : MoodAction("mood/rest")

    inner class AvoidAction : MoodAction("mood/look_around")

    inner class FeedRequirement : MoodAction("mood/eat")

    inner class PauseAction : MoodAction("mood/look_in_the_sky")

    inner class StandRequirement : MoodAction("mood/stand")

    inner class SweatAction : MoodAction("mini_scene/sweat")

    inner class Emotion : MoodAction("mood/joy")

    inner class PetAction : MoodAction("mood/pet")

    inner class RotationRequirement : MoodAction("mood/turn_around")

    /** Puts on the headwear: the skin of that name. */
    open inner class HeadwearAction(private val skin: String) : Action() {
        override fun start() {
            actor.spineObject.skeleton.skin = skin
            complete()
        }
    }

    inner class Naked : HeadwearAction("naked")

    inner class Headband : HeadwearAction("headband")

    inner class WinterHat : HeadwearAction("winter_hat")

    /** Puts the body back to its setup pose. */
    inner class ResetAction : ResetRequirement()

    /** Stops where he stands and is idle. */
    inner class StopAction : Action() {
        override fun start() {
            stopWalking()
            complete()
        }
    }

    /** Saves the scene's state. */
    open inner class StateAction(private val phase: Int) : Action() {
        override fun getName() = "state($phase)"

        override fun start() {
            setPhase(phase)
            complete()
        }
    }

    inner class StepRequirement(phase: Int) : StateAction(phase)

    /** A figure to bring into the scene, walking at the speed; its actor once it is there. */
    class SpawnData(val name: String, val speed: Float) {
        var actor: PigActor? = null
    }

    /** Faces right (1) or left (0). */
    inner class DirectionS(private val side: Int) : Action() {
        override fun getName() = "direction($side)"

        override fun start() {
            // Any side other than 1 faces left.
            setFacing(if (side == 1) 1 else 2)
            complete()
        }
    }

    // The queue verbs.
    fun enqueue(type: KClass<*>, vararg args: Any?) {
        queue.addLast(create(type, args))
    }

    fun addAction(type: KClass<*>, vararg args: Any?) = enqueue(type, *args)

    fun addRequirement(type: KClass<*>, vararg args: Any?) = enqueue(type, *args)

    fun addTask(type: KClass<*>, vararg args: Any?) = enqueue(type, *args)

    override fun setAction(type: KClass<*>) = enqueue(type)

    override fun setParam(type: KClass<*>, value: Any) = enqueue(type, value)

    override fun resetState() = cancelActions()

    override fun hasSteps() = queue.isNotEmpty()

    fun getPairedScript() = pairedScript

    /** Links the paired script, which then thinks for the scene and keeps its pair's z order. */
    fun setPairedScript(script: PairedScript?) {
        pairedScript = script
        script?.link()
    }

    fun addAction(action: Action) {
        queue.addLast(action.also { it.behavior = this })
    }

    /** Walks from the point to the other. */
    fun addWalk(from: Int, to: Int) {
        // Two moves are queued: first to the start point, then to the end point. Speed carries
        // over between them, since only a following non-move action resets it.
        enqueue(MoveAction::class, from, MoveAction.Mode.MOVE)
        enqueue(MoveAction::class, to, MoveAction.Mode.MOVE)
    }

    fun connect(from: Int, to: Int) = addWalk(from, to)

    fun enqueueFirst(type: KClass<*>, vararg args: Any?) {
        // Runs before the other queued actions, but only after the current one ends.
        queue.addFirst(create(type, args))
    }

    /**
     * Sets the action's behaviour, which its start and update reach the grandpa through.
     */
    private fun create(type: KClass<*>, args: Array<out Any?>) = actionFactory.create(type, args).also { it.behavior = this }

    /** Drops the queued actions that the test picks. */
    fun removeTasks(test: (Action) -> Boolean) {
        queue.removeAll(test)
    }

    fun removeActionsIf(test: (Action) -> Boolean) = removeTasks(test)

    fun filterActions(test: (Action) -> Boolean) = removeTasks(test)

    /** Drops the current action and every queued one. */
    fun cancelActions() {
        // The current action is dropped without being completed.
        queue.clear()
        current = null
    }

    /** Completes the current action and runs one of the given class in its place. */
    fun nextAction(type: KClass<*>) {
        // Does nothing when no action is running.
        current?.switchTo(type)
    }

    fun complete(type: KClass<*>) = nextAction(type)

    fun finishRequirement(type: KClass<*>) = nextAction(type)

    fun actionFactories() = actionFactory

    fun getActionFactories() = actionFactory

    fun getActionFactory() = actionFactory

    fun actionFactory() = actionFactory

    fun getTaskFactory() = actionFactory

    fun eventBus() = eventBus

    fun getEventBus() = eventBus

    fun getCurrentAction() = current

    fun getCurrentActionType() = current?.let { it::class }

    fun currentAction() = current

    fun getTrackEntries() = trackEntries

    fun getTrackNames() = trackNames

    fun getLandscape() = controller.landscape

    fun getWorld() = controller.landscape

    fun getLandscapeView() = controller.landscape.getView()

    fun world() = controller.world

    fun getContext() = controller.landscape.getContext()

    fun landscapePath() = controller.landscape.points

    fun getPointMap() = controller.landscape.points

    fun getPathGraph() = controller.landscape.points

    fun getPoints() = controller.landscape.points

    fun getSpots() = controller.landscape.points

    fun getNavGraph() = controller.landscape.points

    fun getRoute() = controller.landscape.points

    fun map() = controller.landscape.points

    fun getRandomSource() = RandomUtil.shared

    fun getRandom() = RandomUtil.shared

    fun random() = RandomUtil.shared

    /**
     * Throws IllegalStateException while the actor is off the display.
     */
    fun getDisplayParent() = checkNotNull(actor.parent) { "${actor.name} is not shown" }

    fun getContainer() = getDisplayParent()

    /** The grandpa's display offset: x, y and z. */
    fun getOffset() = displayOffset

    fun getMotion() = actor

    fun getVelocity(): Transform = actor.velocity

    fun setVelocity(velocity: Transform) {
        actor.velocity = velocity
    }

    fun spineObject() = actor.spineObject

    fun getSpine() = actor.spineObject

    fun getMainSpine() = actor.spineObject

    fun getActorSpineObject() = actor.spineObject

    // The saved state, under each of the names the scenes give it.
    fun hasFlag(flag: Int) = state == flag

    fun isLevelActive(level: Int) = state == level

    fun isStarted(phase: Int) = state == phase

    fun isInState(phase: Int) = state == phase

    fun hasOption(option: Int) = state == option

    fun isFlagSet(flag: Int) = state == flag

    fun hasPhase(phase: Int) = state == phase

    fun checkMode(mode: Int) = state == mode

    fun isPlacedAt(place: Int) = state == place

    fun setPhase(phase: Int) {
        state = phase
    }

    fun setMode(mode: Int) = setPhase(mode)

    fun clearFlags() {
        state = 0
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

    fun setExclusive(exclusive: Boolean) {
        this.exclusive = exclusive
    }

    fun setInterruptible(interruptible: Boolean) {
        this.interruptible = interruptible
    }

    fun setAutoLoop(autoLoop: Boolean) {
        this.autoLoop = autoLoop
    }

    /** The figures the grandpa takes no notice of. */
    fun ignoredActors() = ignored

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun setStance() {
        isStanding = true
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
        // With path [5, 7, 9]: 9 gives [5, 7, 9], 7 gives [5, 7], 5 gives [9, 7, 5], and 4, which
        // is off the path, gives [4].
        return when (val i = route.indexOf(pointId)) {
            -1 -> listOf(pointId)
            0 -> route.reversed()
            else -> route.take(i + 1)
        }
    }

    fun getSpeedFactor() = factor

    fun setSpeedFactor(factor: Float) {
        this.factor = factor
    }

    fun setMoveSpeed(factor: Float) = setSpeedFactor(factor)

    fun setSpeedScale(scale: Float) = setSpeedFactor(scale)

    fun getSpeedMultiplier() = factor

    /** The walk speed varies by up to the fraction either way, drawn once. */
    fun setSpeedVariance(variance: Float) {
        // This multiplies in, so each call compounds: variance 0.2 leaves the factor between 0.8
        // and 1.2 times what it was.
        factor *= 1f + variance * (2f * random().nextFloat() - 1f)
    }

    open fun getLayer() = layerIndex

    fun setLayer(layer: Int) {
        layerIndex = layer
    }

    // Whether the mood was already shown, under each of the names the scenes give it.
    fun hasRested() = moodShown

    fun isBusy() = moodShown

    fun isSweatBlocked() = moodShown

    fun isInHurry() = moodShown

    fun startWalk() {
        walkMode = true
    }

    fun playRandom(mode: AnimationRequirement.Mode) {
        playMode = mode
    }

    // The seconds the scene has run, under each of the names the scenes give them.
    fun elapsedSeconds() = elapsed

    fun getElapsedTime() = elapsed

    fun getElapsed() = elapsed

    fun elapsed() = elapsed

    fun getElapsedSec() = elapsed

    fun getRunTime() = elapsed

    fun getLength() = duration

    fun getAnimDuration() = duration

    fun getTimeFactor() = duration

    fun timeScale() = controller.landscape.timeScale

    fun getTimeScale() = timeScale()

    fun getBaseTimeScale() = timeScale()

    fun getAnimationSpeed() = timeScale()

    fun setTimeScale(scale: Float) {
        controller.landscape.timeScale = scale
    }

    /** How fast the grandpa goes, against the base walk speed. */
    fun getProgress() = lazyOf(speed / baseWalkSpeed())

    // The facing: 1 right, 2 left.
    val direction: Int
        get() = actor.direction

    fun facing() = actor.direction

    fun getFacing() = actor.direction

    fun setFacing(direction: Int) {
        actor.direction = direction
    }

    fun setDirection(direction: Int) = setFacing(direction)

    fun setAnimDirection(direction: Int) = setFacing(direction)

    fun currentPosition() = Vector2(actor.worldX, actor.worldZ)

    fun getPosition() = currentPosition()

    /** Where the scene takes place: where the grandpa is. */
    fun getArea() = currentPosition()

    fun isDebugEnabled() = isDebug

    fun applyFacing() = log("$name: faces " + if (actor.direction == 2) "left" else "right")

    fun location() = currentPosition()

    fun getStateName() = currentName

    fun getWorldPoint() = currentPosition()

    /** Where a walk steers from: where the grandpa is. */
    fun targetPoint() = currentPosition()

    fun moveTo(position: Vector2) {
        actor.setWorldPositionXZ(position)
    }

    fun updateActor() {
        log("${actor.name} at ${currentPosition()} facing ${actor.direction}")
    }

    fun currentAnimations() = Array(2) { actor.spineObject.state.getCurrent(it)?.animationName ?: "" }

    fun getCurrentAnimations() = currentAnimations()

    fun currentAnimNames() = currentAnimations()

    /**
     * Plays as the mode says: with TARGET the grandpa looks at the figure for the milliseconds,
     * with RANDOM he looks around.
     */
    @Suppress("UNUSED_PARAMETER")
    fun play(mode: AnimationRequirement.Mode, target: Actor? = null, millis: Int = 0) {
        playMode = mode
        lookTarget = if (mode == AnimationRequirement.Mode.TARGET) target else null
        log("$name: looks " + if (lookTarget == null) "around" else "at ${lookTarget?.name}")
    }

    /** The figure the grandpa looks at. */
    fun currentTarget() = lookTarget

    /**
     * Brings the village's figure of that name into the scene, or a new one beside the grandpa
     * where the village has none, and hands it to the spawn hook.
     */
    fun spawn(data: SpawnData) {
        log("$name: spawns ${data.name}")
        // A figure already under the grandpa's display parent is reused; one of another type there
        // makes the cast throw.
        data.actor = getDisplayParent().getChildByName(data.name) as PigActor? ?: spawnActor(data.name, IDLE, 1f) {}
        onSpawnData(data)
    }

    fun playMusic(name: String, loop: Boolean) = MusicPlayer(name, loop)

    /** The music plays from where the grandpa stands. */
    fun updateSoundPosition(player: MusicPlayer) = player.setPosition(actor.worldX)

    /** Plays the sound once the milliseconds have passed. */
    fun playSoundDelayed(millis: Long, name: String) {
        // The sound is due at the elapsed time plus the delay: at 1.0 s, 500 ms is due at 1.5 s.
        // It fires in the first update that reaches that time.
        timers += Pair(elapsed + millis / 1000f, { playSound(name) })
    }

    fun playSound(name: String) = controller.sounds.play(name)

    /** Keeps the sound, to stop it when the scene closes. */
    fun trackSound(sound: Sound) {
        sounds += sound
    }

    /**
     * Plays the clip on the track, or adds it behind the clip playing there, at its animation
     * speed, after the transition clips from the clip playing, blending in over the mix duration.
     */
    fun playAnimation(track: Int, animation: String, loop: Boolean, add: Boolean = false, reverse: Boolean = false): SpineTrackEntry {
        val state = actor.spineObject.state
        val playing = state.getCurrent(track)?.animationName ?: ""
        // With transitions [a, b] for clip c, a replaces the playing clip and b and c queue behind
        // it; with add, all three queue behind.
        val transitions = transitionAnimations(playing, animation) ?: emptyArray()
        transitions.forEachIndexed { i, clip ->
            if (i == 0 && !add) state.setAnimation(track, clip, false) else state.addAnimation(track, clip, false)
        }
        val entry = if (transitions.isEmpty() && !add) state.setAnimation(track, animation, loop) else state.addAnimation(track, animation, loop)
        // Records the target even while a transition plays in front of it.
        trackNames[track] = animation
        // Speed, mix and reverse go to the target clip only, not to the transition clips.
        entry.timeScale = animationSpeed(track, animation)
        entry.mixDuration = mixDuration(playing, animation)
        entry.reverse = reverse
        return entry
    }

    /** Plays the clip unless it is the one last played on the track; gives the track's clip. */
    fun playTrack(track: Int, animation: String, loop: Boolean, add: Boolean = false, reverse: Boolean = false) =
        playAnimation(track, animation, loop, add, reverse)

    /** Stops the clip on track 0. */
    fun stopAnimation() {
        actor.spineObject.state.clearTrack(0)
    }

    /** Plays the clip unless it is the one playing on the track and not yet finished; gives the track's clip. */
    fun playAnim(track: Int, animation: String, loop: Boolean): SpineTrackEntry? {
        // Plays again when the name differs, the track is empty or its clip has completed; a null
        // entry also passes the != false test.
        if (trackNames[track] != animation || actor.spineObject.state.getCurrent(track)?.isComplete != false) playAnimation(track, animation, loop)
        return actor.spineObject.state.getCurrent(track)
    }

    fun resetAnimation() {
        actor.spineObject.state.clearTracks()
        trackNames.fill("")
    }

    fun resetSkin() {
        actor.spineObject.skeleton.skin = "default"
    }

    // The tick helpers of the scenes' actions: each completes the current action once the clip on
    // the track (0 where none is named) has played, running what is given then.
    @Suppress("UNUSED_PARAMETER")
    fun updateTrack(track: Int, dt: Float, then: () -> Unit = {}) {
        // An empty track counts as played, so the action completes at once.
        if (actor.spineObject.state.getCurrent(track)?.isComplete == false) return
        then()
        current?.complete()
    }

    fun advanceTrack(track: Int, dt: Float) = updateTrack(track, dt)

    fun updateTracks(track: Int, dt: Float) = updateTrack(track, dt)

    fun schedule(track: Int, dt: Float, then: () -> Unit) = updateTrack(track, dt, then)

    fun updateAnimation(track: Int, dt: Float, then: () -> Unit = {}) = updateTrack(track, dt, then)

    fun tickAnimation(track: Int, dt: Float) = updateTrack(track, dt)

    fun tickAnimationThen(track: Int, dt: Float, then: () -> Unit) = updateTrack(track, dt, then)

    /** Completes the current action once the test holds. */
    @Suppress("UNUSED_PARAMETER")
    fun updateUntil(dt: Float, test: () -> Boolean) {
        if (test()) current?.complete()
    }

    /** Moves the body as wheeling does: along its facing at the walk speed, until its clips have played. */
    fun updateWheel(track: Int, dt: Float) {
        // At 60 units a second and 0.1 s a tick, this moves 6 units along the facing.
        actor.worldX += units * walkSpeed() * dt
        updateTrack(track, dt)
    }

    fun advanceTime(dt: Float) = advanceTrack(0, dt)

    fun setAnimSpeed(dt: Float) = advanceTrack(0, dt)

    /** Attaches an item to the body, playing the animation set for it. */
    @Suppress("UNUSED_PARAMETER")
    fun attachItem(
        track: Int, layer: Int, item: String, skin: String?, rotation: Float, scaleX: Float, offset: Vector2,
        pivot: Vector2 = Vector2(0f), pivotRotation: Float = 0f, angle: Float = 0f
    ) {
        val spine = actor.attachItem(item, offset)
        // An animation set before the item was attached is applied here.
        itemAnimations[item]?.let { (animation, speed) -> spine.setAnimation(0, animation, true).timeScale = speed }
    }

    fun attachProp(
        track: Int, layer: Int, item: String, skin: String?, rotation: Float, scaleX: Float, offset: Vector2,
        pivot: Vector2, pivotRotation: Float, angle: Float
    ) = attachItem(track, layer, item, skin, rotation, scaleX, offset, pivot, pivotRotation, angle)

    fun attach(track: Int, layer: Int, item: String, skin: String?, rotation: Float, scaleX: Float, offset: Vector2) =
        attachItem(track, layer, item, skin, rotation, scaleX, offset)

    fun attachObject(
        track: Int, layer: Int, item: String, skin: String?, rotation: Float, scaleX: Float, offset: Vector2,
        pivot: Vector2 = Vector2(0f), pivotRotation: Float = 0f, angle: Float = 0f
    ) = attachItem(track, layer, item, skin, rotation, scaleX, offset, pivot, pivotRotation, angle)

    fun detachItem(item: String) = actor.detachItem(item)

    fun detachProp(item: String) = detachItem(item)

    /** The animation the item plays, now or once it is attached. */
    fun setItemAnimation(item: String, animation: String, speed: Float) {
        itemAnimations[item] = Pair(animation, speed)
        // Takes effect at once when the item is already attached.
        actor.getItem(item)?.setAnimation(0, animation, true)?.timeScale = speed
    }

    /** Shows a new figure beside the grandpa, playing the animation, and hands it on once loaded. */
    fun spawnActor(name: String, animation: String, scale: Float, onLoad: (PigActor) -> Unit): PigActor {
        val spawned = PigActor(name)
        getDisplayParent().addChild(spawned)
        spawned.scale = scale
        // The figure is placed under the grandpa's display parent, at his position.
        spawned.setWorldPositionXZ(currentPosition())
        spawned.spineObject.setAnimation(0, animation, true)
        spawned.whenLoaded(onLoad)
        return spawned
    }

    fun createSpineActor(name: String, animation: String, scale: Float, onLoad: (PigActor) -> Unit = {}): PigActor? =
        createAttachedActor(name, animation, scale, onLoad)

    /** A new figure, hidden until the scene shows or attaches it. */
    fun createAttachedActor(name: String, animation: String, scale: Float, onLoad: (PigActor) -> Unit = {}) =
        spawnActor(name, animation, scale, onLoad).also { it.isVisible = false }

    /** Takes the landscape's figure of that name off the display. */
    fun removeActor(name: String) {
        getDisplayParent().getChildByName(name)?.dispose()
    }

    /** Shows the grandpa on the landscape. */
    fun setupActors() {
        if (actor.parent == null) controller.landscape.sceneRoot.addChild(actor)
    }

    /**
     * Takes one tick's step toward the target at the walk speed, turning to face it; true once the
     * target is reached. In walk mode the walk clip plays, after the transition clip from the clip
     * playing. With inertia the speed builds up to the walk speed.
     */
    fun walkTowards(target: Vector2, dt: Float): Boolean {
        // Legs are told apart by identity, so a new Vector2 with the same coordinates starts a new
        // leg.
        val newLeg = target !== walkTarget
        walkTarget = target
        val gap = target.minus(currentPosition())
        val distance = gap.length()
        if (walkMode) {
            val state = actor.spineObject.state
            val playing = state.getCurrent(0)
            currentName = WALK
            // This is the gap's angle from level, with signs ignored: gap (10, 10) gives 45 and a
            // diagonal clip, while gap (100, 10) gives about 5.7 and walk_normal.
            val angle = Math.toDegrees(Math.atan2(abs(gap.y).toDouble(), abs(gap.x).toDouble())).toFloat()
            val clip = pickAnimation(angle, gap.y > 0f)
            // Each leg picks its clip anew, replacing the walk clip playing only when the name differs.
            if (walkClip.let { it == null || playing !== it && it.trackTime > 0f || newLeg && playing === it && it.animationName != clip }) {
                // The walk turns when the gap along x points against the current facing.
                val turning = gap.x != 0f && (gap.x < 0f) != (actor.direction == 2)
                val transition = playing?.let { walkTransition(it.animationName, turning) }
                if (transition != null) playAnimation(0, transition, false)
                // Behind a transition the walk clip is queued, not set, so the transition plays
                // first.
                walkClip = playAnimation(0, clip, true, transition != null)
            }
            // No step is taken until the walk clip is the one playing; while a transition or
            // another clip holds track 0, the grandpa waits.
            if (state.getCurrent(0) !== walkClip) return false
        }
        // A gap with no x part keeps the facing.
        if (gap.x != 0f) actor.direction = if (gap.x < 0f) 2 else 1
        // With inertia, speed grows by acceleration times dt: 120 x 0.1 = 12 a tick, which reaches
        // 60 in five ticks.
        speed = if (actor.inertia == SpineActor.Inertia.NO_INERTIA) walkSpeed() else min(walkSpeed(), speed + acceleration() * dt)
        val step = speed * dt
        // When this step would reach or pass the target, the grandpa snaps onto it and never
        // overshoots. Speed is kept for the next leg.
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
        val velocity = actor.velocity
        val change = target.x - velocity[0]
        // The change is capped at acceleration times dt: 120 and 0.1 s allow 12 a tick.
        velocity[0] += if (abs(change) <= acceleration * dt) change else Math.copySign(acceleration * dt, change)
        actor.worldX += velocity[0] * dt
    }

    fun moveBy(target: Vector2, acceleration: Float, dt: Float) = applyVelocity(target, acceleration, dt)

    /** With nothing left to do, a walking grandpa stops and stands idle, if the clip playing lets him. */
    fun stopWalking() {
        speed = 0f
        currentName = IDLE
        val playing = actor.spineObject.state.getCurrent(0)
        // Idle is played only over the walk clip, so a clip the scene started itself is kept.
        if (playing != null && playing === walkClip && allowBaseAnimation(playing.animationName)) playAnimation(0, IDLE, true)
    }

    /** Closes the scene: the finish hooks run and its sounds stop. */
    fun close() {
        // The scene is marked finished first, so update and the action loop stop; the queue is not
        // cleared.
        isFinished = true
        log("$name finished")
        onFinish()
        doFinish()
        doDispose()
        onDispose()
        dispose()
        // Sounds stop only after every finish hook has run.
        sounds.forEach { it.stop() }
    }

    /** Asks the scene to finish: by default its interrupt hook closes it. */
    open fun finish() = onInterrupt()

    open fun onInterrupt() = close()

    /** The skeleton was switched: it is ready again. */
    fun onSkeletonChanged() = onSkeletonReady()

    /** A tap on the landscape at x: the scene's tap hook answers whether it took it. */
    fun tap(x: Int): Boolean {
        log("$name: tap at $x")
        return onTap(x)
    }

    open fun priority(): Int = 0

    fun baseWalkSpeed() = baseSpeed

    fun setBaseSpeed(speed: Float) {
        baseSpeed = speed
    }

    fun getBaseSpeed() = baseWalkSpeed()

    fun getWalkDuration() = acceleration()

    // Value hooks: each name's default calls the next one.
    open fun walkSpeed(): Float = getMoveSpeed()

    open fun getMoveSpeed(): Float = getWalkSpeed()

    open fun getWalkSpeed(): Float = computeSpeed()

    open fun computeSpeed(): Float = getCurrentSpeed()

    /**
     * The default chain gives walkDuration * WALK_SPEED / walkDuration * factor, which is 60 times
     * the factor whatever the clip's length: factor 1.2 gives 72 units a second.
     */
    open fun getCurrentSpeed(): Float = getWalkDistance() / walkDuration * factor

    /** The units a walk clip covers. */
    open fun getWalkDistance(): Float = walkDuration * walkSpeedFactor

    /** How fast a walk along x drifts in z. */
    open fun computeOffset(): Float = 0f

    open fun acceleration() = ACCELERATION

    /** The weight with which the head picks this clip among the mood clips and "head". */
    open fun headWeight(headAnim: String): Float = 1f

    open fun animationSpeed(track: Int, name: String): Float = getAnimSpeed(track, name)

    open fun getAnimSpeed(track: Int, name: String): Float = getAnimationSpeed(track, name)

    open fun getAnimationSpeed(track: Int, name: String): Float = getAnimationTimeScale(track, name)

    open fun getAnimationTimeScale(trackIndex: Int, name: String): Float = getSpeedFor(trackIndex, name)

    open fun getSpeedFor(track: Int, animation: String): Float = 1f

    /** The clips played between the clip playing and the next one. */
    open fun transitionAnimations(cur: String, next: String): Array<String>? = null

    /** The seconds over which the next clip blends in. */
    open fun mixDuration(cur: String, next: String): Float = getBlendTime(cur, next)

    open fun getBlendTime(cur: String, next: String): Float = getMixDuration(cur, next)

    open fun getMixDuration(cur: String, next: String): Float = transitionTime(cur, next)

    open fun transitionTime(cur: String, next: String): Float = getTransitionDuration(cur, next)

    open fun getTransitionDuration(cur: String, next: String): Float = getTransitionTime(cur, next)

    open fun getTransitionTime(cur: String, next: String): Float = MIX

    /** The clip played on leaving the clip for a walk, given whether the walk turns the body. */
    open fun walkTransition(walkAnim: String, turning: Boolean): String? = resolveAnimation(walkAnim, turning)

    open fun resolveAnimation(walkAnim: String, isReverseDir: Boolean): String? = resolveWalkAnim(walkAnim, isReverseDir)

    open fun resolveWalkAnim(walkAnim: String, moving: Boolean): String? = resolveWalkAnimation(walkAnim, moving)

    open fun resolveWalkAnimation(walkAnim: String, defaultRight: Boolean): String? = getTurnAnimation(walkAnim, defaultRight)

    open fun getTurnAnimation(walkAnim: String, ignoreWalkSlot: Boolean): String? = getTransitionAnimation(walkAnim, ignoreWalkSlot)

    open fun getTransitionAnimation(walkAnim: String, walking: Boolean): String? = getWalkAnimation(walkAnim, walking)

    open fun getWalkAnimation(walkAnim: String, wear: Boolean): String? = null

    /** The walk clip for a walk at the angle in degrees from level, going away or toward the viewer. */
    open fun pickAnimation(angle: Float, reverseHint: Boolean): String = getWalkAnimation(angle, reverseHint)

    open fun getWalkAnimation(angle: Float, rightSide: Boolean): String = when {
        angle < 20f -> "walk_normal"
        rightSide -> "walk/diagonal_walk_45"
        else -> "walk/diagonal_walk_from_45"
    }

    // The house door the grandpa uses, and his clip and the door's for stepping out and in.
    open fun getBaseIndex() = 0

    open fun createHomeOutRequest(reverse: Boolean): Pair<String, String> = getHomeOut(reverse)

    open fun getHomeOut(valid: Boolean) = Pair("home_out", "open_home_out")

    open fun createHomeInRequest(index: Int): Pair<String, String> = getHomeIn(index)

    open fun getHomeIn(fromIndex: Int) = Pair("home_in", "open_home_in")

    /** Whether the base may put its own clip over the one playing. */
    open fun allowBaseAnimation(baseAnim: String): Boolean = canPlayAnim(baseAnim)

    open fun canPlayAnim(baseAnim: String) = true

    /** Whether a pose clip loops. */
    open fun isLoopable(baseAnim: String) = true

    /** Starts the action. */
    open fun activate(action: Action) = runAction(action)

    open fun runAction(action: Action) = resetAttachments(action)

    open fun resetAttachments(action: Action) {
        // Actions start in this order: enter, begin, onStart, start.
        action.enter()
        action.begin()
        action.onStart()
        action.start()
    }

    /** The tap hook: true when the scene takes the tap. */
    open fun onTap(x: Int) = false

    /** The controller starts the scene: the attach hooks run. */
    fun mount() {
        // update never calls this.
        attach()
        attachListeners()
        onAttach()
        doInit()
        onLoad()
        onSkeletonReady()
    }

    // Attach hooks, and the detach hook.
    open fun attach() {
    }

    open fun attachListeners() {
    }

    open fun onAttach() {
    }

    open fun doInit() {
    }

    open fun onLoad() {
    }

    open fun onSkeletonReady() {
    }

    open fun detach() {
    }

    // Start hooks, then the hook that creates the scene's figures.
    open fun onStart() {
    }

    open fun setUp() {
    }

    open fun setup() {
    }

    open fun doStart() {
    }

    open fun initTasks() {
    }

    open fun initialize() {
    }

    open fun queueActions() {
    }

    open fun onCreateActors() = createActor()

    open fun createActor() {
    }

    open fun onSpawnData(data: SpawnData) {
    }

    // Plan hooks.
    open fun planNextActions() {
    }

    open fun registerRequirements() {
    }

    open fun onRequirementsDone() {
    }

    open fun chooseNextTask() {
    }

    open fun onComplete() {
    }

    open fun onIdle() {
    }

    open fun onEnter() {
    }

    open fun chooseNextAction() {
    }

    // Tick hooks, given the tick's milliseconds.
    open fun onUpdate(frameTime: Long) {
    }

    open fun doTick(t: Long) {
    }

    open fun onTick(time: Long) {
    }

    // Finish hooks.
    open fun onFinish() {
    }

    open fun doFinish() {
    }

    open fun doDispose() {
    }

    open fun onDispose() {
    }

    open fun dispose() {
    }

    fun update(dt: Float) {
        if (isFinished) return
        // The start hooks run once, on the first update, before elapsed grows, so the first tick
        // then sees elapsed = dt.
        if (!started) {
            started = true
            onStart()
            setUp()
            setup()
            doStart()
            initTasks()
            initialize()
            queueActions()
            onCreateActors()
        }
        elapsed += dt
        pairedScript?.enforceZOrder()
        updateHead()
        // The tick hooks get whole milliseconds, truncated: 0.1 s gives 100.
        onUpdate((dt * 1000).toLong())
        doTick((dt * 1000).toLong())
        onTick((dt * 1000).toLong())
        // Due timers are filtered into a copy first, so removing them does not disturb the loop; a
        // timer added by a callback waits for a later update.
        timers.filter { it.first <= elapsed }.forEach {
            timers.remove(it)
            it.second()
        }
        runActions(dt)
    }

    private fun runActions(dt: Float) {
        // The plan hooks run at most once per update, so a scene that queues nothing ends the
        // update instead of looping.
        var planned = false
        while (!isFinished) {
            var action = current
            if (action == null) {
                if (queue.isEmpty() && !planned) {
                    planned = true
                    // When think() answers true, the plan hooks are skipped and the queue is
                    // looked at again.
                    if (think()) continue
                    planNextActions()
                    registerRequirements()
                    onRequirementsDone()
                    chooseNextTask()
                    onComplete()
                    onIdle()
                    onEnter()
                    chooseNextAction()
                }
                if (queue.isEmpty()) {
                    // With nothing to run, the grandpa stops walking until the next update.
                    stopWalking()
                    return
                }
                action = queue.removeFirst()
                current = action
                // A walk ends where an action other than a move follows it.
                if (action !is MoveAction) speed = 0f
                log("$name: ${action.getName()}")
                activate(action)
            } else {
                action.update(dt)
                action.tick(dt)
                action.onTick(dt)
            }
            // An unfinished action holds the rest of the update. A finished one frees the slot,
            // and the next starts in the same update, so any number of instant actions run in one
            // tick.
            if (!action.isDone) return
            current = null
        }
    }

    private fun updateHead() {
        // A new head clip is picked only when head moves are on and track 1 is empty or its clip
        // has completed.
        if (!headMoves || actor.spineObject.state.getCurrent(1)?.isComplete == false) return
        val names = MoodAnimations.names + "head"
        // This is a weighted pick over the mood clips plus head; with the default weight of 1,
        // each is equally likely.
        playAnimation(1, WeightedPicker(names.map { Pair(headWeight(it), it) }.toTypedArray()).pick() as String, false)
    }

    companion object {
        /**
         * Point 2, the house door, where Host places the grandpa.
         */
        const val HOME = 2
        const val IDLE = "idle"
        const val WALK = "walk"
        const val WALK_SPEED = 60f
        const val ACCELERATION = 120f
        const val MIX = 0.2f
    }
}

// Members that a scene may also declare for itself, its own then winning over these.

/** The scene's random. */
val BaseBehavior.random: RandomUtil
    get() = RandomUtil.shared

val BaseBehavior.rng: RandomUtil
    get() = RandomUtil.shared

/** The grandpa's spine object. */
val BaseBehavior.spineObject: SpineObject
    get() = spineObject()

val BaseBehavior.spine: SpineObject
    get() = spineObject()

@JvmName("spineObjectOf")
fun BaseBehavior.getSpineObject() = spineObject()

@JvmName("transformOf")
fun BaseBehavior.getTransform() = actor

/** The factor on the walk speed. */
var BaseBehavior.speedFactor: Float
    get() = getSpeedFactor()
    set(value) = setSpeedFactor(value)

/** The layer the grandpa is drawn on. */
var BaseBehavior.layer: Int
    get() = getLayer()
    set(value) = setLayer(value)
