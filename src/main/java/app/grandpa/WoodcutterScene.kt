/*
 * Scripts the actor chopping wood: it walks from HOME to point 35, plays a random run of chop,
 * fail, idle and sweat clips, collects firewood and walks back. Steps are queued by class through
 * addRequirement, and the action factory set up in init builds CollectAction and ChopSoundAction
 * from the given arguments. A hidden firewood actor is loaded in onCreateActors, attached to the
 * actor during collection and removed in onFinish. While the scene runs it listens for "rain" on
 * the event bus and drops the queued chopping clips when that arrives.
 */
package app.grandpa

import actors.PigActor
import emotion.Mood
import event.EventBus
import geom.Vector2
import platform.SystemUtil
import rs.lib.mp.spine.SpineTrackEntry
import script.Action
import script.AnimateAction
import script.ClipRequirement
import script.IdleRequirement
import script.MoveAction
import kotlin.math.sqrt
import kotlin.random.Random

class WoodcutterScene(
    controller: ScriptController,
    actor: PigActor,
    private val mood: Mood,
    state: Int = 0
) : BaseBehavior("grandpa_woodcutter", controller, actor, state), EventBus.EventListener {
    /**
     * Reciprocal of the base time scale, used for three of the chop clips.
     */
    private val clipSpeed: Float = 1f / getBaseTimeScale()
    private val animNames = arrayOf(
        "woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat"
    )

    init {
        // Registrations let addRequirement build these actions by class; ChopSoundAction reads its
        // first two arguments as animation name and sound name.
        getActionFactory().register(CollectAction::class) {
            CollectAction()
        }

        getActionFactory().register(ChopSoundAction::class) {
            val (animName, soundName) = it
            ChopSoundAction(animName as String, soundName as String)
        }
    }

    /**
     * Only choop_wood, choop_wood_fail and choop_wood_collect get clipSpeed; choop_wood_fail_2 and
     * the other clips use the default speed.
     */
    override fun getAnimationSpeed(track: Int, name: String): Float {
        if (name == "woodcutter/choop_wood") {
            return clipSpeed
        }

        if (name == "woodcutter/choop_wood_fail") {
            return clipSpeed
        }

        if (name == "woodcutter/choop_wood_collect") {
            return clipSpeed
        }

        return super.getAnimationSpeed(track, name)
    }

    override fun onStart() {
        // The actor starts hidden at HOME, 2 units further along Z.
        val pos = getPoints().getPoint(HOME).getPosition()
        actor.setWorldX(pos.getValues()[0])
        actor.setWorldZ(pos.getValues()[1] + 2)
        actor.setVisible(false)

        addRequirement(InitAction::class)
        addRequirement(WalkAction::class)
        // Phase 1 puts the actor straight at the chopping spot, point 35, with no entry or walk.
        if (hasPhase(1)) {
            val chopSpot = getPoints().getPoint(35).getPosition()
            actor.setWorldX(chopSpot.getValues()[0])
            actor.setWorldZ(chopSpot.getValues()[1])
        } else {
            addRequirement(ClipRequirement::class)
            addRequirement(EnterRequirement::class, 0)
            if (mood.isTired() && !isSweatBlocked()) {
                addRequirement(SweatAction::class)
            }
            addWalk(HOME, 35)
        }

        addRequirement(AnimateAction::class, animNames[0])
        // Seeded with the current time, so each run draws a different sequence.
        val rg = Random(SystemUtil.getTimeMillis())
        // Strength times 18, truncated, at least 8: strength 0.3 gives 5.4, then 5, then 8;
        // strength 1 gives 18.
        val chopCount = (mood.getStrength() * 18).toInt().coerceAtLeast(8)
        for (i in 0 until chopCount) {
            // nextInt(0, 5) yields 0 to 4, so each fail clip has a 1 in 5 chance and a hit 3 in 5.
            when (rg.nextInt(0, 5)) {
                0 -> {
                    addRequirement(ChopSoundAction::class, "woodcutter/choop_wood_fail", "chop_fail.ogg")
                }
                1 -> {
                    addRequirement(ChopSoundAction::class, "woodcutter/choop_wood_fail_2", "chop_fail.ogg")
                }
                else -> {
                    addRequirement(ChopSoundAction::class, "woodcutter/choop_wood", "chop.ogg")
                    // After a hit, level 1 always idles, level 2 idles about a third of the time
                    // and other levels never do.
                    if (mood.getLevel() == 1) {
                        addRequirement(AnimateAction::class, "woodcutter/choop_wood_idle")
                    } else {
                        if (mood.getLevel() == 2) {
                            if (rg.nextFloat() < 0.33f) {
                                addRequirement(AnimateAction::class, "woodcutter/choop_wood_idle")
                            }
                        }
                    }
                }
            }

            // Weaker moods sweat more: strength 0 gives 0.5, 0.75 gives 0.25 and 1 gives 0.
            val sweatChance = sqrt(1 - mood.getStrength()) * 0.5f
            if (rg.nextFloat() < sweatChance) {
                addRequirement(AnimateAction::class, animNames[2])
            }
        }

        addRequirement(AnimateAction::class, animNames[1])
        addRequirement(CollectAction::class)
        addRequirement(StepRequirement::class, 1)

        addWalk(35, HOME)

        addRequirement(MoveAction::class, HOME, MoveAction.Mode.MOVE)

        addRequirement(ClipRequirement::class)
        addRequirement(ExitRequirement::class)
        addRequirement(IdleRequirement::class)

        super.onStart()
        
        // Added after super.onStart and removed again in onFinish.
        getEventBus().addListener("rain", this)
    }


    override fun onCreateActors() {
        super.onCreateActors()

        // The firewood actor is built hidden and joins the content container only after loading,
        // and only if the view is not disposed by then.
        val firewood = PigActor(getContext())
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.setSkeletonDir("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setInitialAnimation("animation")
        firewood.setScale(1f)
        firewood.load {
            val view = getLandscapeView()
            if (!view.isDisposed) {
                view.getContentContainer().addChild(firewood)
            }
        }
    }

    /**
     * After the finish or collect clips, the transition into walking uses rotation/0.
     */
    override fun getTransitionAnimation(walkAnim: String, walking: Boolean): String? {
        if (walkAnim == "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect") {
            return "rotation/0"
        }

        return super.getTransitionAnimation(walkAnim, walking)
    }


    // stop chopping when it starts raining
    fun onRainEvent(event: EventBus.EventMessage) {
        if (event.getId() == "rain") {
            // Removes every queued AnimateAction, ChopSoundAction included, which also drops the
            // finish and sweat clips, while the collect, walk and exit steps stay queued.
            removeActionsIf {
                it is AnimateAction || it is ChopSoundAction
            }
        }
    }

    override fun onFinish() {
        super.onFinish()
        getEventBus().removeListener(this)
        removeActor("firewood")
    }

    override fun onEvent(event: Any) {
        // Every event is treated as an EventMessage; onRainEvent then acts only on id "rain".
        onRainEvent(event as EventBus.EventMessage)
    }

    override fun onInterrupt() {}

    inner class CollectAction : Action() {
        override val actionName = "collect"
        override fun getName(): String {
            return actionName
        }

        override fun update(dt: Float) {
            // addFirewood is handed to updateTrack for track 0, which decides when it runs.
            updateTrack(0, dt, this::addFirewood)

        }

        private fun addFirewood() {
            // Attaches the firewood actor loaded in onCreateActors by name, with the fixed offsets
            // given.
            attachObject(0, 2, "firewood", null, 0f, 1f, Vector2(0f), Vector2(-10f, -91f), 0.5f)
        }

        override fun start() {
            playAnimation(0, "woodcutter/choop_wood_collect", false)
        }
    }

    /**
     * The sound waits for the clip's "snd" spine event so it plays on the hit; if playAnimation
     * returns null, no listener is set and no sound plays.
     */
    inner class ChopSoundAction(private val animName: String, private val soundName: String) : AnimateAction(animName) {
        override fun start() {
            val track = playAnimation(0, animName, false)
            if (track != null) {
                track.setListener { _, type, _, eventName ->
                    if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                        trackSound(playSound(soundName))
                    }
                }
            }
        }
    }

    companion object
}
