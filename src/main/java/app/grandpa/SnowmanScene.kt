/*
 * Drives a scene in which the actor builds a snowman, using a separate spine actor for the snowman
 * and moving both through matching animation stages. onStart first looks for a child named
 * "snowman_spn" in the container. If one exists and phase 2 is not set, the scene finishes at once
 * and keeps it. Otherwise it queues a fixed chain: init, walk, then either a jump to point 8
 * (phase 1) or an entry walk, a wait until the snowman skeleton loads, four build stages and three
 * joy jumps. From stage 2 on, the snowman is marked ready, registered with the landscape view and
 * its build time saved, so onFinish disposes it only if that never happened.
 */
package app.grandpa

import actors.PigActor
import emotion.Mood
import data.JsonUtil
import geom.Vector2
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.spine.SpineObject
import script.Action
import script.ClipRequirement
import script.DelayRequirement
import script.IdleRequirement
import script.MoveAction
import script.ReadyRequirement
import script.SoundRequirement
import text.HashUtil
import random.RandomUtil

class SnowmanScene (
    controller: ScriptController,
    actor: PigActor,
    private val mood: Mood,
    state: Int
) : BaseBehavior("grandpa_snowman", controller, actor, state) {
    /**
     * Set by onCreateActors, then replaced in onStart by whatever child has the matching name
     * hash, which can be null.
     */
    private var snowmanActor: PigActor? = null
    /**
     * Becomes true when an existing snowman is found or the build reaches stage 2; onFinish keeps
     * the snowman only when this is true.
     */
    private var snowmanReady = false
    /**
     * Reciprocal of the base time scale, returned as the speed for every clip listed in
     * SNOWMAN_ANIMATIONS.
     */
    private val animSpeed = 1f / getBaseTimeScale()

    override fun getAnimationSpeed(track: Int, name: String): Float {
        if (name in SNOWMAN_ANIMATIONS) return animSpeed

        return super.getAnimationSpeed(track, name)
    }

    override fun onCreateActors() {
        super.onCreateActors()
        // Creating only when none is held keeps repeated calls from spawning a second snowman.
        if (snowmanActor == null) {
            // Starts idle at scale 1, and the load callback starts the endless blink loop; the
            // name set below is the one onStart searches for by hash.
            snowmanActor = createSpineActor("snowman", "idle", 1f) {
                playBlink(it.getSpineObject())
            }?.also {
                it.setName("snowman_spn")
            }
        }
    }

    override fun onInterrupt() {
        addAction(IdleRequirement())
    }

    override fun onStart() {
        val container = getContainer()
        val h = HashUtil.hash("snowman_spn")
        snowmanActor = container.getChildren().find {
            it.nameHash == h
        } as? PigActor
        // A snowman found without phase 2 counts as already built, so no actions are queued and
        // the scene ends at once.
        if (snowmanActor != null && !hasPhase(2)) {
            // we already have build
            snowmanReady = true
            finish()
        } else {
            // The same 90-unit offset is added to point 8 when resuming and passed to the delay
            // when walking in.
            val offset = Vector2(90f, 0f)
            addAction(InitAction())
            addAction(WalkAction())
            // Phase 1 resumes mid-scene: the actor is placed straight at point 8 plus the offset,
            // skipping entry, sweat and the walk.
            if (hasPhase(1)) {
                val spot = getPoints().getPoint(8).getPosition().add(offset)
                actor.setWorldX(spot.getValues()[0])
                actor.setWorldZ(spot.getValues()[1])
                setPhase(1)
            } else {
                addAction(ClipRequirement())
                addAction(EnterRequirement(0))
                if (mood.isTired() && !isSweatBlocked()) {
                    addAction(SweatAction())
                }

                addAction(DelayRequirement(offset))
                addAction(MoveAction(8, MoveAction.Mode.MOVE_OFFSET))
            }

            // Every build stage touches the snowman skeleton, so the stages wait behind this until
            // it has loaded.
            addAction(WaitAttachmentsAction())
            // Stages 0 to 3 build the snowman and look at the sky; stage 4, the joy jump, is then
            // queued three times.
            for (i in 0..3) {
                addAction(AnimationAction(i))
            }
            for (i in 0 until 3) {
                addAction(AnimationAction(4))
            }

            addAction(SoundRequirement(2))
            addAction(ClipRequirement())
            addAction(ExitRequirement())
            addAction(IdleRequirement())

            super.onStart()
            getActorSpineObject().setUseCulling(false)
        }
    }

    override fun onFinish() {
        // The snowman is disposed only if no build reached stage 2, so a finished snowman outlives
        // the scene.
        super.onFinish()
        if (!snowmanReady) {
            snowmanActor?.dispose()
        }
    }

    private fun getSnowmanSpineObject(): SpineObject? {
        return snowmanActor?.getSpineObject()
    }

    /**
     * Copies the landscape's custom JSON into a mutable map, writes the clock time under
     * snowman_build_timestamp, then stores and applies it.
     */
    private fun saveBuildTimestamp() {
        val now = getContext().getModel().clock.now()
        val info = getLandscape().getInfo()
        val json = JsonUtil.toMutableMap(info.getCustomJson())
        JsonUtil.putLong(json, "snowman_build_timestamp", now)
        info.setCustomJson(JsonObject(json))
        info.apply()
    }

    /**
     * stage indexes SNOWMAN_ANIMATIONS for the actor and, below 4, PART_ANIMATIONS for the
     * snowman.
     */
    inner class AnimationAction(private val stage: Int) : Action() {
        override val actionName = "action($stage)"
        override fun getName(): String {
            return actionName
        }

        override fun update(dt: Float) {
            // applyStage is handed to updateTrack for track 0, which decides when it runs.
            updateTrack(0, dt, this::applyStage)
        }

        private fun applyStage() {
            // Stage 2 starts the head-turn loop on the snowman and sets phase 2; checkNotNull
            // throws if the snowman is gone.
            if (stage == 2) {
                val snowman = checkNotNull(getSnowmanSpineObject())
                playHeadTurn(snowman)
                setPhase(2)
                resetAnimation()
            }

            // Stages 2, 3 and each of the three stage-4 jumps all register the snowman and save
            // the timestamp again.
            if (stage >= 2) {
                snowmanReady = true
                getLandscapeView().registerSpineObject(getSnowmanSpineObject())
                saveBuildTimestamp()
            }
        }

        override fun start() {
            // Velocity is cleared so the actor stands still while the clip plays.
            val motion = getMotion()
            motion.getVelocity()[0] = 0f
            motion.getVelocity()[1] = 0f
            motion.getVelocity()[2] = 0f
            playAnimation(0, SNOWMAN_ANIMATIONS[stage], false)
            // Stage 4 only animates the actor. For stages 0 to 3 the snowman is shown and plays
            // the matching part, e.g. stage 1 plays "snowman/part_2" on the actor and "part_2" on
            // the snowman.
            if (stage < 4) {
                snowmanActor?.setVisible(true)

                val snowman = getSnowmanSpineObject()
                snowman?.setUseCulling(false)

                // Only stage 0 places the snowman on the actor, with the same scale and direction
                // and 1 unit further along Z.
                if (stage == 0) {
                    snowmanActor?.let {
                        it.setScale(actor.getScale())
                        it.setWorldX(actor.getWorldX())
                        it.setWorldY(actor.getWorldY())
                        it.setWorldZ(actor.getWorldZ() + 1f)
                        it.setDirection(actor.getDirection())
                    }
                }

                snowman?.setAnimation(0, PART_ANIMATIONS[stage], false)
            }
        }
    }

    inner class WaitAttachmentsAction : Action() {
        override val actionName = "waitAttachments"
        override fun getName(): String {
            return actionName
        }

        override fun update(dt: Float) {
            val snowman = getSnowmanSpineObject()
            // Keeps returning each frame until the skeleton is loaded, then finishes the
            // ReadyRequirement.
            if (snowman == null || !snowman.isLoaded()) return
            finishRequirement(ReadyRequirement::class)
        }
    }

    companion object {
        private val SNOWMAN_ANIMATIONS = arrayOf("snowman/part_1", "snowman/part_2", "snowman/part_3", "mini_scene/look_in_the_sky", "joy/joy_jump")
        private val PART_ANIMATIONS = arrayOf("part_1", "part_2", "part_3", "snow_appear", "eye/blink", "head/to_left", "head/to_right")

        /**
         * Queues a blink on track 1 after a random 1.5 to 4 second delay and reschedules itself on
         * completion, so it repeats with no end.
         */
        fun playBlink(obj: SpineObject) {
            val delay = RandomUtil.nextFloat(1.5f, 4f)
            obj.getState().addAnimation(1, PART_ANIMATIONS[4], false, delay).runOnComplete { playBlink(obj) }
        }

        /**
         * Alternates head turns on track 2 every 4 to 6 seconds: after head/to_right it queues
         * head/to_left, and in any other case, including nothing playing, head/to_right.
         */
        fun playHeadTurn(obj: SpineObject) {
            val delay = RandomUtil.nextFloat(4f, 6f)
            val name = obj.getState().getCurrent(2)?.getAnimationName()
            val next = PART_ANIMATIONS[if (name == PART_ANIMATIONS[6]) 5 else 6]
            obj.getState().addAnimation(2, next, false, delay).runOnComplete { playHeadTurn(obj) }
        }
    }
}
