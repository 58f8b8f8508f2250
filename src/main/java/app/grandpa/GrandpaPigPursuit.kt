/*
 * Runs a chase in which the grandpa follows a randomly chosen route while a separate pig figure is
 * kept 200 units ahead of or behind him along x. Construction fixes the route and a -30 world-z
 * offset. initialize places the actor just off one edge of the view and turns it to walk inward.
 * Every update copies the actor's position and direction onto the pig and plays a pig sound every
 * few seconds. detach removes the pig from its container.
 */
package app.grandpa

import script.ControllerRequirement
import script.IdleRequirement
import script.SoundRequirement
import math.DirectionUtil
import q5.RandomGenerator
import geom.Vector2
import actors.PigActor
import kotlin.random.Random

class GrandpaPigPursuit(controller: ScriptController, actor: PigActor) : BaseBehavior("grandpa_pig_pursuit", controller, actor, 0) {
    /**
     * Lazy, but forced in init by setPath, so the route is chosen once at construction.
     */
    private val pathPoints: List<Int> by lazy {
        if (getRandomSource().randomBoolean()) {
            getContext().getPrimaryRoute()
        } else {
            getContext().getSecondaryRoute()
        }
    }
    private val pigSpine = getContext().getPig().getSpine()
    private val random = RandomGenerator(2)
    private var nextSoundTime = 0f

    init {
        setPath(getContext().getPathFactory().create(pathPoints))
        val offset = getOffset()
        // The offset's y is later applied to world z, so the chase runs 30 units nearer in z than
        // the projected path.
        offset.getCoords()[1] = -30f
    }

    override fun attach() {
        super.attach()
        getContext().getPig().whenLoaded {
            // Started in whenLoaded so the run loop begins once the pig is ready.
            pigSpine.setAnimation(0, "run", true)
        }
    }

    override fun detach() {
        super.detach()
        // Removes the pig only when it is on a stage.
        if (getContext().getPig().getStage()!=null) getContext().getContainer().removeChild(getContext().getPig())
    }

    override fun initialize() {
        enqueue(IdleAction::class)
        enqueue(WalkAction::class)
        enqueue(ControllerRequirement::class, this)

        // Maps a random 0 or 1 to -1 or +1; +1 starts at the left edge (x 0), -1 at the view's
        // width.
        val direction = getRandomSource().randomInt(2)*2-1
        val start = Vector2((if (direction>0) 0f else getLandscape().getView().size.getWidth()), 0f)

        for (i in 0..4) {
            val global = getPointMap().project(actor.getWorldPositionXZ())
            // the offset's y is applied to world z
            actor.setWorldZ(global.getCoords()[1]+getOffset().getCoords()[1])
            val toScreen = getDisplayParent().globalToLocal(start)
            actor.setScreenX(toScreen.getCoords()[0])
        }

        // Pushes the actor 240 units further off screen against its walking direction, e.g. 240 to
        // the left for +1.
        actor.setWorldX(actor.getWorldX()-direction*240f)
        setFacing(DirectionUtil.fromSign(direction))

        // The sound requirement uses the route's last point when heading right and its first when
        // heading left.
        val index = if (direction>0) pathPoints.last() else pathPoints.first()
        enqueue(SoundRequirement::class, index)

        super.initialize()
    }

    override fun onUpdate(timeMs: Long) {
        super.onUpdate(timeMs)

        if (getElapsedTime()>nextSoundTime) {
            playSound("pig" + (random.nextInt(5) + 1) + ".ogg")
            // Kotlin's Random.nextInt(1, 4) yields 1, 2 or 3, so the next sound comes that much
            // later in elapsed time.
            nextSoundTime = getElapsedTime()+Random.nextInt(1, 4)
        }

        val pig = getContext().getPig()
        pig.setVisible(true)
        pig.setDirection(actor.getDirection())
        pig.setWorldPosition(actor.getWorldPosition())

        // Facing 2 puts the pig 200 units to the right of the grandpa, any other facing 200 to the
        // left.
        if (getFacing()==2) pig.setWorldX(pig.getWorldX()+200f) else pig.setWorldX(pig.getWorldX()-200f)
    }

    override fun registerRequirements() {
        enqueue(IdleRequirement::class)
    }

    companion object
}
