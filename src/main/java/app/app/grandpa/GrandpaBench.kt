/*
 * Runs a grandpa's bench scene as a script behavior. setUp queues getting to bench node 34, either
 * by placing the actor there or by walking to it, then sitting and a variant-specific opening
 * clip. After that, chooseNextAction keeps refilling the queue with reading, balalaika, guitar or
 * idle and nap loops until rain or the time limit queues the closing clip and the walk away. Each
 * queued step is an inner Action built through the factories registered in init, and it plays an
 * entry of the animations array on track 0. Event bus messages reach onEvent and either reshape
 * the queue or answer other scripts, and the music field is shared by the actions that start and
 * stop it, by onTick and by dispose.
 */
package app.grandpa

import character.AnimationRequirement
import character.CharacterType
import script.Action
import script.ClipRequirement
import script.ControllerRequirement
import script.DelayRequirement
import action.FollowRequirement
import script.MoveAction
import action.ReactionRequirement
import script.SoundRequirement
import person.GrandpaActor
import event.EventBus
import interaction.InteractiveScript
import emotion.Mood
import util.RandomUtils
import geom.Vector2
import rs.lib.mp.gl.actor.Actor
import sound.MusicPlayer
import actors.PigActor

/**
 * variant picks the activity used by setUp and chooseNextAction: 0 idles and naps, 1 plays guitar,
 * 2 plays balalaika and 3 reads. mood is only read for the optional pet step, and flags go to
 * BaseBehavior and are tested through hasFlag.
 */
class GrandpaBench(
    controller: ScriptController,
    actor: PigActor,
    private val variant: Int,
    private val mood: Mood,
    flags: Int = 0
): BaseBehavior("grandpa_bench", controller, actor, flags), EventBus.EventListener {
    /**
     * Plays animations[0], the sit clip, with its own playTrack flags; chooseNextAction queues it
     * before the requirements that take the actor away.
     */
    inner class GetUpAction: Action() {
        override val key: String = "getup"

        override fun start() {
            playTrack(0, animations[0], false, false, true)
        }

        override fun update(delta: Float) {
            updateTracks(0, delta)
            advanceTime(delta)
        }
    }

    /**
     * Queued by setUp once the actor is at the bench; it plays the same sit clip as GetUpAction,
     * with different flags.
     */
    inner class SitAction: Action() {
        override val key: String = "sit"

        override fun start() {
            playTrack(0, animations[0], false)
        }

        override fun update(delta: Float) {
            updateTracks(0, delta)
            advanceTime(delta)
        }
    }

    /**
     * index selects the animations entry to play, so the key reads, for example, "action(18)" for
     * the book idle. The factory in init builds it from the first requirement argument.
     */
    inner class AnimationAction(val index: Int): Action() {
        override val key: String = "action($index)"

        override fun start() {
            // Indices 10 and 12 are the balalaika and guitar start clips; the sticky notice stays
            // posted until index 11 or 13 runs or dispose cancels it.
            if (index == 10 || index==12) {
                // let others know that music is playing
                eventBus.post(EventBus.EventMessage("music_play", this@GrandpaBench, sticky = true))
            }

            // Indices 14 and 15 are the two guitar loops; music starts only when no player exists,
            // so repeated loop steps reuse one player. The early return skips the stop branch and
            // plays the same track as the final line.
            if (music == null && (index in 14 until 16)) {
                music = playMusic("village_guitar_loop.ogg", true)
                playTrack(0, animations[index], false)
                return
            } else if (music == null && index == 9) {
                music = playMusic("balalaika.ogg", true)
            } else if (index == 13 || index==11) {
                eventBus.cancel("music_play")
                music?.stop()
            }

            playTrack(0, animations[index], false)
        }

        override fun update(delta: Float) {
            updateTracks(0, delta)
            advanceTime(delta)
        }
    }

    /**
     * Plays reading/reaction_fear (index 19) and, part way through, tells listeners that the book
     * fell.
     */
    inner class BookFearAction: Action() {
        override val key: String = "bookFear"

        override fun start() {
            bookFallPosted = false
            playTrack(0, animations[19], false)
        }

        override fun update(delta: Float) {
            val trackEntry = tracks[0]
            // Posts "book_fall" once per BookFearAction, when track 0 passes 121/30f (about 4.03
            // s). bookFallPosted is reset in start() so the event fires again the next time the action
            // runs.
            if (!bookFallPosted && trackEntry != null && trackEntry.trackTime >= 121/30f) {
                bookFallPosted = true
                eventBus.post(EventBus.EventMessage("book_fall", this@GrandpaBench))
            }
            updateTracks(0, delta)
            advanceTime(delta)
            // Each frame the actor's world Z is set one unit above the second coordinate of the
            // map node at its current location.
            actor.setWorldZ(map().nodeFor(location()).coordinates()[1] + 1.0f)
        }
    }

    /**
     * Plays reading/leaf_through (index 22) and starts the page sound 1200 ms later; the pick
     * array has a single entry.
     */
    inner class BookLeafThroughAction: Action() {
        override val key: String = "bookLeafThrough"

        override fun start() {
            val file = RandomUtils.pick(arrayOf("leaf_through1"))
            playSoundDelayed(1200L, "$file.ogg")
            playTrack(0, animations[22], false)
        }

        override fun update(delta: Float) {
            updateTracks(0, delta)
        }
    }

    inner class BookSurpriseAction: Action() {
        override val key: String = "bookSurprise"

        override fun start() {
            // Chooses one of two sound files under ru/ and plays it together with
            // reading/reaction_surprise (index 20).
            val file = RandomUtils.pick(arrayOf("nu_i_nu","yo_mayo"))
            playSound("ru/$file.ogg")
            playTrack(0, animations[20], false)
        }

        override fun update(delta: Float) {
            updateTracks(0, delta)
        }
    }

    companion object {
        /**
         * Matches AnimationAction steps for the sit and idle clips (0 to 5), the sleep loop (8),
         * the balalaika and guitar loops (9, 14, 15) and the book idle and reaction clips (18 to
         * 20). The "rain" handler passes it to filterActions.
         */
        private fun isIdleAction(action: Action): Boolean {
            return action is AnimationAction && (action.index in 0..5 || action.index in listOf(
                8,
                9,
                14,
                15,
                18,
                19,
                20
            ))
        }

    }

    /**
     * Set only by the "rain" event and never cleared here; once true, the next chooseNextAction
     * call ends the scene.
     */
    private var raining = false
    /**
     * The looping music player, started by AnimationAction. onTick keeps its position updated, and
     * index 11 or 13 and dispose stop it.
     */
    private var music: MusicPlayer? = null

    // The animation that can be played
    private val animations = arrayOf(
        "bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2",
        "bench/bench_idle_3", "bench/bench_idle_apple", "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start", "bench/bench_sleep_finish", "bench/bench_sleep",
        "balalayika/balalayka", "balalayika/balalayka_start", "balalayika/balalayka_finish",
        "guitar/guitar_start", "guitar/guitar_finish", "guitar/guitar", "guitar/guitar2",
        "reading/book_start", "reading/book_finish", "reading/book_idle", "reading/reaction_fear",
        "reading/reaction_surprise", "reading/reaction_thought","reading/leaf_through",
        "bench/bench_sleep_reaction","bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3","bench/bench_sleep_reaction4", "bench/pet_dog"
    )

    /**
     * The behavior cannot be interrupted, runs at 0.65 speed and ignores the pig. Each Action
     * class must be registered here before addRequirement can queue it.
     */
    init {
        setInterruptible(false)
        setSpeedFactor(0.65f)
        ignoredActors().add(world().pig())
        // Casts the first requirement argument to Int, so every AnimationAction requirement has to
        // pass the animation index.
        actionFactory().register(AnimationAction::class) { AnimationAction(it[0] as Int) }
        actionFactory().register(SitAction::class) { SitAction() }
        actionFactory().register(GetUpAction::class) { GetUpAction() }
        actionFactory().register(BookFearAction::class) { BookFearAction() }
        actionFactory().register(BookLeafThroughAction::class) { BookLeafThroughAction() }
        actionFactory().register(BookSurpriseAction::class) { BookSurpriseAction() }
    }

    /**
     * Any clip from this behavior's own list gets speed 1 / getAnimDuration(), so it lasts one
     * animation duration; other names keep the base speed.
     */
    override fun getAnimationSpeed(index: Int, name: String): Float {
        return if (animations.contains(name)) {
            1 / getAnimDuration()
        } else {
            super.getAnimationSpeed(index, name)
        }
    }

    /**
     * Repeating the sit clip blends over 0.1 s, and switching into bench_idle_apple (index 4) cuts
     * with no blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == next && cur == animations[0]) return 0.1F
        if (next == animations[4]) return 0.0F
        return super.getTransitionTime(cur, next)
    }


    /**
     * While sitting, a forward walk resolves to "rotation/0" and a backward walk resolves to null;
     * other walk clips defer to the base class.
     */
    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        if (walkAnim == animations[0]) return if (forward) "rotation/0" else null
        return super.resolveWalkAnim(walkAnim, forward)
    }

    /**
     * Reacts only to the grandma spawned in setUp. checkNotNull throws IllegalStateException if
     * the spawn data carries no actor.
     */
    override fun onSpawnData(data: SpawnData) {
        val spawnedActor = checkNotNull(data.actor)
        if (spawnedActor.getName() == "grandma") {
            reactToActor(spawnedActor)
        }
    }

    /**
     * The music stops before super.dispose. Afterwards the two sticky messages this behavior may
     * have posted are cancelled and the listener is removed, so no late events arrive.
     */
    override fun dispose() {
        music?.stop()
        super.dispose()

        eventBus.cancel("music_play")
        eventBus.cancel("grandpa_bench")
        eventBus.unsubscribe(this)
    }

    override fun onTick(time: Long) {
        super.onTick(time)
        val player = music
        if (player != null) {
            updateSoundPosition(player)
        }
    }

    /**
     * Requirements are queued in order and run in that order: idle, walk, the approach to node 34,
     * sit, then the opening clip.
     */
    override fun setUp() {
        addRequirement(IdleAction::class)
        addRequirement(WalkAction::class)

        // The x part comes from the actor's own position record and the y part is fixed at 65. The
        // same offset places the actor directly or is passed to DelayRequirement.
        val offset = Vector2(
            world().positions().xFor(actor),
            65.0f
        )
        // place the actor at the bench directly, otherwise walk there
        if (hasFlag(1)) {
            // With flag 1 the actor is put at node 34 minus the offset, so no walking requirements
            // are queued.
            val node = map().node(34)
            actor.setWorldPositionXZ(node.position().minus(offset))
        } else {
            addRequirement(ClipRequirement::class)
            addRequirement(AnimationRequirement.Counted::class, 0)
            // The pet step is added only when the mood is bored and there is no companion.
            if (mood.isBored() && !hasCompanion) {
                addRequirement(PetAction::class)
            }
            addRequirement(DelayRequirement::class, offset)
            addRequirement(MoveAction::class, 34, MoveAction.Mode.MOVE_OFFSET_EXACT)
        }

        addRequirement(SitAction::class)

        // Variant 0 queues no opening clip and goes straight to chooseNextAction's idle loop.
        when (variant) {
            1 -> {
                addRequirement(AnimationAction::class, 12)

            }
            2 -> {
                addRequirement(AnimationAction::class, 10)
            }
            3 -> {
                // sit and read a book
                addRequirement(AnimationAction::class, 16)
            }
        }

        // super.setUp runs after the requirements are queued and before the subscriptions, so no
        // event can modify the queue while it is being built.
        super.setUp()

        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)

        // spawn grandma
        spawn(
            SpawnData(
                name = "grandma",
                speed = 100f,
            )
        )

        // The sticky "grandpa_bench" notice stays on the bus until dispose cancels it.
        eventBus.post(
            EventBus.EventMessage(
                "grandpa_bench",
                this, sticky = true
            )
        )
    }

    override fun onEvent(messageObject: Any) {
        // Anything that is not an EventMessage makes this cast throw ClassCastException.
        val msg = messageObject as  EventBus.EventMessage

        handleEvent(msg)
    }

    fun handleEvent(msg: EventBus.EventMessage) {
        when (msg.name) {
            "rain" -> {
                raining = true
                // Rain trims the queue through isIdleAction and adds a ControllerRequirement. The
                // raining flag then makes the next choice the leaving sequence.
                filterActions {
                    isIdleAction(it)
                }
                addRequirement(ControllerRequirement::class)
            }
            "dog_bark", "beware_road" -> {
                // Barks and road warnings must name a target actor, or checkNotNull throws; the
                // reaction only happens while grandpa sleeps.
                val targetActor = checkNotNull(msg.target?.actor)
                reactToActor(targetActor)
            }
            "appear" -> {
                val target = checkNotNull(msg.target)
                if (target.actor.getName() == "tractor") {
                    // A tractor that appears becomes the look target.
                    play(
                        AnimationRequirement.Mode.TARGET,
                        target.actor
                    )
                }
            }
            "disappear" -> {
                // detect that the tractor just disappeared
                val target = checkNotNull(msg.target)
                if (target.actor.getName() == "tractor") {
                    // Looking goes back to random only if the vanished tractor is still the
                    // current target.
                    if (currentTarget() == target.actor) play(
                        AnimationRequirement.Mode.RANDOM
                    )
                }
            }
            "interaction_request" -> {
                val target = checkNotNull(msg.target)
                val requester = target.actor
                // Every requester must have a script, or checkNotNull throws before either branch
                // is checked.
                val script = checkNotNull(requester.getScript())
                if (requester == world().pig() && script is InteractiveScript) {
                    // interaction is possible only while grandpa is falling asleep or sleeping
                    val current = currentAction()
                    // The pig gets a response of 1 only while its script is interactive and the
                    // current step is the sleep start (6) or sleep loop (8); otherwise it gets 0.
                    // A dog gets 1 only when the target is a GrandpaActor owned by GRANDPA, and
                    // every other requester gets no response at all.
                    var isInteractive = script.isInteractive() && current is AnimationAction
                    if (isInteractive) {
                        val animation = current as AnimationAction
                        isInteractive = animation.index == 6 || animation.index == 8
                    }
                    eventBus.post(
                        EventBus.EventMessage(
                            "interaction_response",
                            this,
                            if (isInteractive) 1 else 0
                        )
                    )
                } else if (requester == world().dog() && target is GrandpaActor && target.ownerType == CharacterType.GRANDPA) {
                    // the dog gets a response when it belongs to grandpa
                    eventBus.post(EventBus.EventMessage("interaction_response", this, 1))
                }
            }
        }
    }

    /**
     * The listed indices cover sleep, book idle, the fear, surprise and thought reactions, and the
     * four sleep reactions. leaf_through and pet_dog are not listed and fall through to the base
     * rule.
     */
    override fun canPlayAnim(baseAnim: String): Boolean {
        // sleeping, reading and reaction animations
        return when (baseAnim) {
            animations[6] -> false
            animations[7] -> false
            animations[8] -> false
            animations[18] -> false
            animations[19] -> false
            animations[20] -> false
            animations[21] -> false
            animations[23] -> false
            animations[24] -> false
            animations[25] -> false
            animations[26] -> false
            else -> super.canPlayAnim(baseAnim)
        }
    }

    override fun chooseNextAction() {

        // The balalaika variant leaves after 30 s of elapsed time and every other variant after
        // 180 s. For example, with variant 2 and an elapsedTime of 31 the scene ends.
        val timeLimit = if (variant == 2) 30f else 180f
        if (raining || elapsedTime > timeLimit) {
            // if it is raining or we were waiting for too long
            when (variant) {
                // Each variant first plays its own closing clip: guitar finish (13), balalaika
                // finish (11), book finish (17), or for variant 0 the sleep finish (7).
                1 -> {
                    addRequirement(AnimationAction::class, 13)
                }
                2 -> {
                    addRequirement(AnimationAction::class, 11)
                }
                3 -> {
                    addRequirement(AnimationAction::class, 17)
                }
                0 -> {
                    // wake up
                    addRequirement(AnimationAction::class, 7)
                }
            }
            // get up and leave
            addRequirement(GetUpAction::class)
            // After standing up, the sound, clip, basic animation and follow requirements take the
            // actor away from the bench.
            addRequirement(SoundRequirement::class, 2)
            addRequirement(ClipRequirement::class)
            addRequirement(AnimationRequirement.Basic::class)
            addRequirement(FollowRequirement::class)
        } else {

            when (variant) {
                3 -> {
                    // we have a variant of Grandpa who really loves to read a book
                    val limit = random().nextRange(7, 10)

                    // The range is inclusive, so a limit of 7 queues 8 rounds of book idle and
                    // leafing.
                    for (i in 0..limit) {
                        addRequirement(AnimationAction::class, 18)

                        // leaf through the book
                        addRequirement(BookLeafThroughAction::class)

                        // Each round adds a fear reaction for roll 0, a surprise for 1 or 2 and
                        // the thought clip (21) for 3 or 4. Higher rolls add no extra step.
                        when (random().nextInt(16)) {
                            0 -> addRequirement(BookFearAction::class)
                            1, 2 -> addRequirement(BookSurpriseAction::class)
                            3, 4 -> addRequirement(AnimationAction::class, 21)
                        }
                    }
                }
                2 -> {

                    // Grandpa here is playing the balalaika
                    for (i in 0 .. random().nextRange(2,5)) {
                        // Queues the balalaika loop (index 9) one more time than the number drawn.
                        addRequirement(AnimationAction::class, 9)
                    }
                }
                1 -> {
                    // Grandpa here is playing guitar

                    // one guitar tune for all the repeats
                    val songVariant = random().nextRange(2,4)
                    for (i in 0..random().nextRange(2,5)) {
                        // The tune is drawn once, before the loop, so every repeat uses the same
                        // index; a draw of 2 gives index 14, guitar/guitar.
                        addRequirement(AnimationAction::class, 12+songVariant)
                    }
                }
                0 -> {
                    // we just randomly go from one small animation to another
                    val roll = random().nextInt(5)
                    // One roll in five queues a nap: sleep start (6), more than eight sleep loops
                    // (8) and sleep finish (7). Any other roll queues a single idle clip from
                    // index 1 upward.
                    if (roll == 0) {
                        addRequirement(AnimationAction::class, 6)
                        for (i in 0..random().nextRange(8,12)) {
                            addRequirement(AnimationAction::class, 8)
                        }
                        addRequirement(AnimationAction::class, 7)
                    } else
                        addRequirement(AnimationAction::class, random().nextRange(1,5))
                }
            }

        }

    }

    /**
     * Only a grandpa whose track 0 plays the sleep start or sleep loop reacts. He looks at the
     * actor for 8000, drops his queue, wakes with the sleep finish, idles three times and then
     * runs the reaction requirement.
     */
    private fun reactToActor(actor: Actor) {
        // a sleeping grandpa wakes up and looks at the actor
        if (listOf(animations[6], animations[8]).contains(currentAnimNames()[0])) {
            play(AnimationRequirement.Mode.TARGET, actor, 8000)
            cancelActions()
            addRequirement(AnimationAction::class, 7)
            addRequirement(AnimationAction::class, 1)
            addRequirement(AnimationAction::class, 1)
            addRequirement(AnimationAction::class, 1)
            addRequirement(ReactionRequirement::class)
        }
    }

    /**
     * Starts as true, so nothing is posted before BookFearAction.start clears it.
     */
    private var bookFallPosted = true

}
