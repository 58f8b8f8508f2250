/*
 * Drives grandpa's trip to the well. setup places him hidden just off the HOME node and queues a
 * walk to node 33, unless state 1 puts him there at once; then come TakeWaterAction, a walk back
 * and an idle. The walk overrides pick bucket clips by index and side, and take distance from
 * walkDuration for any "well/" walk clip. TakeWaterAction keeps the child actor "well_spn" in step
 * with grandpa's track 0 and ends when that track completes.
 */
package app.grandpa

import script.Action
import script.ClipRequirement
import script.IdleRequirement
import rs.lib.mp.spine.SpineObject
import character.AnimationRequirement
import skeleton.SpineActor

class GrandpaWell(controller: ScriptController, actor: SpineActor, state: Int = 0) : BaseBehavior("grandpa_well", controller, actor, state) {
    /**
     * Looked up by name on each access; the cast throws if there is no SpineActor child of that
     * name.
     */
    private val wellSpine: SpineObject
        get() = wellActor.spineObject

    private val wellActor: SpineActor
        get() = container.getChildByName("well_spn") as SpineActor

    override fun onEnter() {
    }

    override fun getBaseIndex() = 0

    override fun getHomeIn(fromIndex: Int): Pair<String, String> = Pair("well/home_in_45", "open_home_in_well")

    override fun getHomeOut(valid: Boolean): Pair<String, String> {
        // Phase and animation are reset before require runs, so a false valid throws
        // IllegalArgumentException after those changes are made.
        setPhase(1)
        resetAnimation()
        require(valid)
        return Pair(if (valid) "well/home_out" else "", "open_home_out")
    }

    init {
        // Base speed is zeroed and the TakeWaterAction factory is registered before setup queues
        // the action.
        setBaseSpeed(0f)
        actionRegistry.register(TakeWaterAction::class) { TakeWaterAction() }
    }

    override fun getWalkAnimation(index: Float, rightSide: Boolean): String {
        // Only the WALK clip is replaced. On the right, an index below 20 gives the full bucket
        // unless direction is 1; otherwise it gives the 45 diagonal. On the left, below 20 gives
        // the empty bucket; otherwise it gives the diagonal from 45. For example, index 25 on the
        // left yields "well/diagonal_walk_from_45".
        if (currentName != WALK) return super.getWalkAnimation(index, rightSide)
        return if (rightSide) {
            when {
                (index < 20) -> {
                    if (direction != 1) "well/walk_full_bucket"
                    else "well/walk_empty_bucket"
                }
                else -> "well/diagonal_walk_45"
            }
        } else {
            when {
                (index < 20) -> "well/walk_empty_bucket"
                else -> "well/diagonal_walk_from_45"
            }
        }
    }

    override fun getWalkDistance(): Float {
        val track0 = spine.state.getCurrent(0)
        // No clip on track 0 means no distance.
        val name = track0?.animationName ?: return 0f
        return if (name.startsWith("well/") && name.contains("walk")) {
            walkDuration * walkSpeedFactor
        } else {
            super.getWalkDistance()
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Leaving home cuts with no blend, while entering home blends for 0.25.
        if (next.endsWith("home_out")) return 0f
        if (next.endsWith("home_in_45")) return 0.25f
        return super.getTransitionTime(cur, next)
    }

    override fun setup() {
        var node = nodes.getNode(HOME)
        val v = node.position
        transform.setWorldX(v.toArray()[0])
        // He starts 2 units further along Z than HOME, and hidden.
        transform.setWorldZ(v.toArray()[1] + 2f)
        transform.isVisible = false

        addRequirement(IdleAction::class)
        addRequirement(WalkAction::class)
        if (isInState(1)) {
            node = nodes.getNode(33)
            val v2 = node.position
            transform.setWorldX(v2.toArray()[0])
            transform.setWorldZ(v2.toArray()[1])
        } else {
            addRequirement(ClipRequirement::class)
            addRequirement(AnimationRequirement.Walk::class, 1)
            // The walk out to node 33 is connected only when walking; the walk back to HOME is
            // always connected.
            connect(HOME, 33)
        }
        addRequirement(TakeWaterAction::class)
        connect(33, HOME)

        addRequirement(ClipRequirement::class)
        addRequirement(AnimationRequirement.Idle::class)
        addRequirement(IdleRequirement::class)

        super.setup()
    }

    inner class TakeWaterAction: Action() {
        override fun getName() = "takeWater"

        override fun start() {
            this@GrandpaWell.playAnimation(0, "well/take_water", false)
            // The well clip starts together with grandpa's so update can lock the two to the same
            // time.
            this@GrandpaWell.wellSpine.setAnimation(0,"animation", false, false)
            localTransform.matrix[0] = 0f
            localTransform.matrix[2] = 0f
        }

        override fun update(tpf: Float) {
            // keep the well animation in step with grandpa's track
            val track0 = trackEntries[0]
            val current = wellSpine.state.getCurrent(0)
            if(track0 != null && current != null) {
                // Copying grandpa's track time each frame keeps the well clip frame-matched
                // instead of drifting on its own clock.
                current.trackTime = track0.trackTime
            }
            // A missing or completed grandpa track ends the action.
            if(track0 == null || track0.isComplete) {
                complete()
            }
        }
    }

    companion object
}
