/*
 * Runs a shaman dance for grandpa that rain can cut short. setup picks one of two node pairs at
 * random and either places him there directly (state 1) or walks him in. It then queues the start,
 * idle and dance cues, switches on auto-loop, attaches a hidden drum actor built in createActor,
 * and subscribes to "rain" last. handleRainEvent, reached through onEvent, swaps the dance for a
 * finish, a joy jump and an idle, and lowers the mood target. Every clip in animations plays at
 * inverseLength, and while one is on the track, walk resolution is overridden.
 */
package app.grandpa

import script.ClipRequirement
import actions.CueRequirement
import script.DelayRequirement
import script.IdleRequirement
import script.MoveAction
import script.SoundRequirement
import emotion.Mood
import event.EventBus
import geom.Vector2
import character.AnimationRequirement
import skeleton.SpineActor

class GrandpaShaman(
    controller: ScriptController,
    actor: SpineActor,
    private val mood: Mood,
    state: Int = 0,
) : BaseBehavior("grandpa_shaman", controller, actor, state), EventBus.EventListener {
    /**
     * Reciprocal of duration, computed once at construction and used as the speed of every clip
     * listed in animations.
     */
    private val inverseLength = 1 / duration

    /**
     * Positions matter: 0 start, 1 finish, 2 idle, 3 dance and 4 joy jump are referenced by index
     * in setup, onEnter and handleRainEvent.
     */
    private val animations = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump",
    )

    /**
     * Every clip in animations plays at inverseLength; any other name falls back to the base
     * speed.
     */
    override fun getSpeedFor(index: Int, name: String): Float {
        if(animations.contains(name)) {
            return inverseLength
        }
        return super.getSpeedFor(index, name)
    }

    override fun createActor() {
        super.createActor()
        // The drum stays hidden and joins the landscape root only once its skeleton is ready;
        // setup attaches it by the name "buben", so both names must match.
        val buben = SpineActor(stageContext)
        buben.isVisible = false
        buben.name = "buben"
        buben.skin = "grandpa"
        buben.folder = "grandpa"
        buben.skeletons = arrayOf("buben.skel")
        buben.defaultAnimation = "animation"
        buben.scale = 1f
        buben.onReady {
            val rootStage = landscapeContext
            // If the landscape was disposed before loading finished, the drum is never added.
            if(!rootStage.isDisposed) {
                rootStage.root.addChild(buben)
            }
        }
    }

    fun handleRainEvent(event: EventBus.EventMessage) {
        when(event.type) {
            "rain" -> {
                // Rain interrupts only while track 0 plays one of the shaman clips, so a walk is
                // never cut short. It then queues the finish, a joy jump, sound 2 and an idle
                // ending, and sets the mood target to 0.5.
                if(!animations.contains(trackNames[0])) return
                stopAnimation()
                addRequirement(CueRequirement::class,animations[1])
                addRequirement(CueRequirement::class,animations[4])
                addRequirement(SoundRequirement::class,2)
                addRequirement(ClipRequirement::class)
                addRequirement(AnimationRequirement.Idle::class)
                addRequirement(IdleRequirement::class)
                mood.setTarget(0.5f)
            }
        }
    }

    override fun resolveWalkAnimation(walkAnim: String, rightSide: Boolean): String? {
        // While a shaman clip plays, the right side resolves to "rotation/0" and the left side to
        // null; other clips use the base resolution.
        if(animations.contains(walkAnim))
        {
            return if(rightSide) "rotation/0" else null
        }
        return super.resolveWalkAnimation(walkAnim, rightSide)
    }

    override fun attachListeners() {
        super.attachListeners()
        // This registers for delivery only; the "rain" subscription itself is made at the end of
        // setup.
        this.eventBus.register(this)
    }

    /**
     * Picks one of the pairs (2,0) or (3,1) at random. fraction lies in [0.4, 0.6), so offset is 0.4 to
     * 0.6 times the sum of the two node positions. For example, 0.5 with nodes (10,0) and (20,0)
     * gives (15,0).
     */
    override fun setup() {
        val idlePoints = mapOf(2 to 0, 3 to 1)
        // entries.random() gives each of the two pairs an equal chance.
        val pair = idlePoints.entries.random()
        val fraction = rng.nextFloat() * 0.2f + 0.4f
        val offset = (nodes.getNode(pair.value).position + nodes.getNode(pair.key).position )* fraction

        addRequirement(IdleAction::class)
        addRequirement(WalkAction::class)
        // State 1 skips the walk and places him at node pair.value plus offset; for example, node
        // (10,0) with offset (15,0) gives world X 25 and Z 0.
        if(isInState(1)) {
            val pos = nodes.getNode(pair.value).position + offset
            transform.setWorldX(pos.toArray()[0])
            transform.setWorldZ(pos.toArray()[1])
        } else {
            addRequirement(ClipRequirement::class)
            addRequirement(AnimationRequirement.Walk::class,0)
            // Rotation is queued only when the mood is active and the character is not attached.
            if(mood.isActive && !this.isAttached) {
                addRequirement(RotationRequirement::class)
            }
            // Pair (3,1) first moves to node 3 before the offset move to node 1.
            if(pair.value == 1) {
                addRequirement(MoveAction::class, 3, MoveAction.Mode.MOVE)
            }
            // The wait equals the offset's length, so a larger offset delays the final move
            // longer.
            addRequirement(DelayRequirement::class, offset.length())
            addRequirement(MoveAction::class, pair.value, MoveAction.Mode.MOVE_OFFSET)
        }

        // The ritual is start, idle and dance, with a second idle added half the time.
        addRequirement(CueRequirement::class, animations[0])
        addRequirement(CueRequirement::class,animations[2])
        addRequirement(CueRequirement::class,animations[3])
        if(rng.nextBoolean()) addRequirement(CueRequirement::class,animations[2])
        this.setAutoLoop(true)
        attach(1, 0, "buben", null, 0f, 1f, Vector2(0f,-25f))
        super.setup()
        // Subscribing after super.setup means rain reaches handleRainEvent only once the base
        // setup has run.
        eventBus.subscribe("rain", this)
    }

    override fun onEvent(event: Any) {
        // Every delivered event is cast to EventBus.EventMessage; any other type throws
        // ClassCastException.
        handleRainEvent(event as EventBus.EventMessage)
    }

    override fun onEnter() {
        // This is the same closing sequence as the rain branch, without the joy jump or the mood
        // change.
        addRequirement(CueRequirement::class, animations[1])
        addRequirement(SoundRequirement::class, 2)
        addRequirement(ClipRequirement::class)
        addRequirement(AnimationRequirement.Idle::class)
        addRequirement(IdleRequirement::class)
    }

    companion object
}
