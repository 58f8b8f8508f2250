/*
 * Plays one short grandpa routine, chosen by trackIndex. Indices 0, 3, 4 and 5 are door poses
 * built on PoseAction: the hidden actor is shown beside HOME, plays its clip while the scene plays
 * a matching door animation, then returns to HOME hidden and finishes. Indices 1 and 2 both walk a
 * path out from startIndex, feed chickens twice and walk the same points back. The shared
 * feedReady flag limits each feeding clip to one award of points. Every branch ends with
 * IdleRequirement and the base actions.
 */
package app.grandpa

import script.Action
import script.ClipRequirement
import script.FinishRequirement
import script.IdleRequirement
import script.MoveAction
import character.AnimationRequirement
import character.SceneLayers
import color.ColorTransforms
import color.ColorUtil
import kotlin.reflect.KClass
import math.Color
import math.MathUtil
import geom.Transform
import actors.PigActor

class GrandpaSingleActionScene(controller: ScriptController, actor: PigActor, private val trackIndex: Int, state: Int = 0) : BaseBehavior("grandpa_single_action", controller, actor, state) {
    private val animNames = arrayOf("mini_scene/shake_ones_fist", "feed_chicken", "schaman", "mini_scene/go_out_with_a_gun", "mini_scene/peep_out", "mini_scene/peep_out_candle")
    private var feedReady: Boolean = true

    init {
        actionFactory.register(ShakeFistAction::class) { ShakeFistAction() }
        actionFactory.register(FeedChickenAction::class) { FeedChickenAction() }
        actionFactory.register(GoOutWithGunAction::class) { GoOutWithGunAction() }
        actionFactory.register(PeepOutAction::class) { PeepOutAction() }
        actionFactory.register(PeepOutCandleAction::class) { PeepOutCandleAction() }
    }

    override fun resolveWalkAnimation(walkAnim: String, defaultRight: Boolean): String? {
        if (walkAnim in animNames) {
            // Walk resolution for any of these clip names always gives "rotation/0".
            return "rotation/0"
        }
        return super.resolveWalkAnimation(walkAnim, defaultRight)
    }

    override fun transitionTime(cur: String, next: String): Float {
        // The four door-pose clips start with no blend from the current clip.
        if (next == animNames[0] || next == animNames[3] || next == animNames[4] || next == animNames[5]) return 0f
        return super.transitionTime(cur, next)
    }

    override fun queueActions() {
        val p = pathSource.point(HOME).copy()
        view.worldX = p.x
        view.worldZ = p.y + 2
        // The actor stays hidden until a pose action's enter shows it.
        view.visible = false

        val distances = listOf(9, 0, 1, 3)
        // Maps trackIndex 0..5 to an action class, and both 1 and 2 map to feeding. Any other
        // index throws ArrayIndexOutOfBoundsException.
        val requested: KClass<*> = arrayOf(ShakeFistAction::class, FeedChickenAction::class, FeedChickenAction::class, GoOutWithGunAction::class, PeepOutAction::class, PeepOutCandleAction::class)[trackIndex]
        addAction(IdleAction::class)
        addAction(WalkAction::class)
        if (requested in listOf(ShakeFistAction::class, GoOutWithGunAction::class, PeepOutAction::class, PeepOutCandleAction::class)) {
            addAction(requested)
        }
        else {
            var distance = distances.random()
            if (requested == FeedChickenAction::class) {
                // The feeding walk uses 20 as the distance passed to pathSource.path.
                distance = 20
            }
            val path = pathSource.path(startIndex, distance)
            addAction(ClipRequirement::class)
            addAction(AnimationRequirement.Hold::class, 0)
            // Starts at 1 because path[0] is the starting point. For a path [a, b, c, d] the actor
            // moves to b, c, then d.
            for (i in 1 until path.size) {
                addAction(MoveAction::class, path[i], MoveAction.Mode.MOVE)
            }
            addAction(requested)
            // The second copy plays the feeding clip again. Its enter resets feedReady, so it
            // awards points again.
            if (requested == FeedChickenAction::class) {
                addAction(requested)
            }
            // Walks back over the same points in reverse, ending on path[0]. For [a, b, c, d] that
            // is c, b, a.
            for (i in path.size - 2 downTo 0) {
                addAction(MoveAction::class, path[i], MoveAction.Mode.MOVE)
            }
            addAction(ClipRequirement::class)
            addAction(AnimationRequirement.Release::class)
        }
        addAction(IdleRequirement::class)
        super.queueActions()
    }

    override fun onComplete() {
    }

    /**
     * Base for the door poses: enter places and shows the actor, and update hides it again when
     * the clip ends.
     */
    abstract inner class PoseAction(private val animName: String, private val doorName: String): Action() {
        override fun enter() {
            val p = pathSource.point(HOME).copy()
            // Puts the actor 100 left of HOME, 25 lower, and just above ACTOR in pseudo depth, so
            // it draws over the door.
            view.worldX = p.x - 100
            view.worldY = -25f
            view.worldZ = p.y + 2
            layer = 2
            setStance()
            view.visible = true
            view.pseudoZ = SceneLayers.ACTOR + 1f
            trackNames[0] = ""
            playAnim(0, animName, false)
            // The scene controller plays the door animation once, then loops "idle".
            scriptController.animations.playOnce(doorName, duration); scriptController.animations.play("idle", duration, true)
            pose.values[0] = 0f
            pose.values[2] = 0f
        }

        override fun update(dt: Float) {
            val e = tracks[0]
            // Ends the action whether track 0 is missing or finished. The actor goes back to HOME
            // at ground height, hidden.
            if (e == null || e.isComplete) {
                val p = pathSource.point(HOME).copy()
                view.worldX = p.x
                view.worldY = 0f
                view.worldZ = p.y
                view.visible = false
                nextAction(FinishRequirement::class)
            }
        }
    }

    inner class ShakeFistAction: PoseAction(animNames[0], "shake one's fist") {
        override val actionName: String = "fist"
    }

    inner class GoOutWithGunAction: PoseAction(animNames[3], "go out with a gun") {
        override val actionName: String = "gun"
    }

    inner class PeepOutAction: PoseAction(animNames[4], "peep_out") {
        override val actionName: String = "peepOut"
    }

    inner class FeedChickenAction: Action() {
        override val actionName = "feedChicken"

        override fun enter() {
            feedReady = true
            playAnim(0, animNames[1], false)
        }

        override fun update(dt: Float) {
            val e = tracks[0]
            // Pays 25 points once, when the clip passes 15% of its length. On a 2 s clip that is
            // after 0.3 s.
            if (feedReady && e != null && e.trackTime / e.trackDuration > 0.15f) {
                scriptController.player.addPoints(25)
                feedReady = false
            }
            // advanceTrack ends the action once the feeding clip on track 0 has played.
            advanceTrack(0, dt)
        }
    }

    inner class PeepOutCandleAction: PoseAction(animNames[5], "peep_out_candle") {
        override val actionName: String = "peepOutCandle"

        /**
         * Replaces the PoseAction update so the candle glow can be drawn while the clip runs.
         */
        override fun update(dt: Float) {
            val e = tracks[0]
            if (e == null) {
                // With no track entry the action finishes without moving or hiding the actor.
                nextAction(FinishRequirement::class)
            }
            else if (e.isComplete) {
                val p = pathSource.point(HOME).copy()
                view.worldX = p.x
                view.worldY = 0f
                view.worldZ = p.y
                view.visible = false
                // Flags are cleared only here, after the candle clip finishes.
                clearFlags()
                nextAction(FinishRequirement::class)
            }
            else {
                // Candle glow fades in at the start and out at the end of the animation
                val f = e.trackTime / e.trackDuration
                val fadeSize = 30f
                val fadeFloor = 0.25f
                // Product of a fade-in, a fade-out and a time fade. It is the glow alpha used
                // below.
                val factor = MathUtil.ease(f, 0f, 0.11818182f) * MathUtil.ease(f, 1f, 0.8954545f) * ColorUtil.fade(time, fadeSize, fadeFloor)
                val color = Color(1f, 0.6f, 0.1f, factor)
                // Scene lighting level decides how far the body tint below is mixed back toward
                // neutralColor.
                val intensity = ColorUtil.lightFactor(actorRig.scene.lighting.level())
                val colorTransform = spineObject.requestColorTransform()
                val neutralColor = ColorTransforms.values(colorTransform)
                actorRig.scene.applyLighting(colorTransform, view.getDistanceMeters(), "light")
                // The body tint is the glow colour times its alpha, halved. At alpha 1 that gives
                // (0.5, 0.3, 0.05) at full opacity. It multiplies the lit transform, and the
                // result is mixed with neutralColor by intensity.
                spineObject.setColorTransform(ColorTransforms.mix(ColorTransforms.multiply(colorTransform, Color(Transform(color.r * color.a, color.g * color.a, color.b * color.a) * 0.5f, 1f)), neutralColor, intensity))
                spineObject.applyColorTransform()
                // The candle and flame slots get the lit transform brightened 1.75 times, at the
                // glow alpha.
                spineObject.setSlotColorTransform("candle", ColorTransforms.multiply(colorTransform, Color(Transform(1.75f), color.a)), true)
                spineObject.setSlotColorTransform("flame", ColorTransforms.multiply(colorTransform, Color(Transform(1.75f), color.a)), true)
                // The glare slot takes the orange colour times 1.75, at 60% of the glow alpha.
                spineObject.setSlotColorTransform("fx_0003_glare_2", ColorTransforms.multiply(colorTransform, Color(Transform(color.r, color.g, color.b) * 1.75f, color.a*0.6f)), true)
            }
        }
    }

}
