/*
 * Drives the grandpa character. On setup it either queues scene 7 or starts a walk-away script
 * with a random timeout, and when a walk-away finishes, maybeAct may queue another scene. Scenes
 * are queued on the wrapped PigActor and later run through runScene. runScene stops the actor's
 * current work, sets its tap target and starts a SceneScript. Scenes and played scripts carry a
 * listener that starts a new walk-away. The actor's own generator seeds the walk-away timeout and
 * the setup choice, while scene picks use RandomUtil.shared.
 */
package village.grandpa

import app.grandpa.ScriptGrandpaController
import village.GrandpaContext
import village.VillageLandscape
import random.RandomFactory
import random.RandomUtil
import debug.DebugFlags
import debug.SeedProvider
import rs.lib.mp.gl.actor.GlActor
import script.Script
import script.WalkAwayScript
import actors.PigActor

class GrandpaActor(private val spineActor: PigActor) : GlActor(spineActor) {
    private val landscapeView = spineActor.landscapeView
    private val context: GrandpaContext = (landscapeView.landscape as VillageLandscape).grandpaContext
    /**
     * Created on first use, in setUp or startWalkAway, and seeded from SeedProvider.next() plus
     * this actor's hashCode so each actor draws its own sequence.
     */
    private val random by lazy { createRandom(this) }
    /**
     * Handed to walk-away scripts, so the end of a walk-away is the point where a new scene may be
     * chosen.
     */
    private val onScriptFinished: Script.Listener = Script.Listener { maybeAct() }
    /**
     * Handed to scenes and played scripts, so each path through them leads back to another
     * walk-away.
     */
    private val onScriptCancelled: Script.Listener = Script.Listener { startWalkAway() }

    fun isInterruptible(): Boolean {
        // Only a SceneScript can be interrupted; no script or any other script type gives false.
        val sceneScript = currentScript as? SceneScript ?: return false
        return sceneScript.interruptible
    }

    fun isNearPlayer(): Boolean {
        val sceneScript = currentScript as? SceneScript ?: return false
        if (!sceneScript.interruptible) {
            return false
        }
        // The actor counts as near only when its scene position is under 50 from the player,
        // measured by distance().
        return sceneScript.position().distance(context.playerPosition()) < 50
    }

    fun playScript(script: Script) {
        startScript(script, onScriptCancelled)
    }

    fun playScene(sceneIndex: Int, skipIntro: Boolean = false) {
        spineActor.enqueue {
            runScene(this, sceneIndex, skipIntro)
        }
    }

    fun playRandomScene(skipIntro: Boolean = false) {
        // Picks scene 0, 1 or 6 with equal chance.
        val scene = listOf(0, 1, 6).random(RandomUtil.shared)
        playScene(scene, skipIntro)
    }

    fun playSeasonScene(skipIntro: Boolean) {
        // Winter picks scene 4 or 5 and any other season 2 or 3; runScene may then fold these into
        // 0 or 1.
        val scene = if (landscapeView.context.seasonInfo.season == "winter") {
            listOf(4, 5)
        } else {
            listOf(2, 3)
        }.random(RandomUtil.shared)
        playScene(scene, skipIntro)
    }

    fun startWalkAway() {
        // The timeout is drawn by RandomFactory.nextIn from TIMEOUT_RANGE, 60,000 to 240,000.
        val timeout = RandomFactory.nextIn(random, TIMEOUT_RANGE)
        val walkAwayScript = WalkAwayScript(timeout)
        walkAwayScript.setTarget(landscapeView.walkArea.w)
        // Finishing this walk-away calls maybeAct, which decides whether a scene follows.
        startScript(walkAwayScript, onScriptFinished)
    }

    override fun setUp() {
        if (!DebugFlags.disableScenes) {
            // Roughly one start in three begins with scene 7 instead of walking away
            if (random.nextFloat() <= 0.3f) {
                playScene(7, false)
            } else {
                startWalkAway()
            }
        }
        // The scene or walk-away is chosen before the base setUp runs.
        super.setUp()
    }

    private fun maybeAct() {
        // A new scene starts only when nothing is playing, the actor is idle and scenes are
        // enabled; otherwise the finished walk-away leaves the actor with no further script.
        if (!playing && idle && !DebugFlags.disableScenes) {
            if (DebugFlags.randomScene) {
                playRandomScene()
            } else {
                playScene(6)
            }
        }
    }

    companion object {
        private val TIMEOUT_RANGE = IntRange(60_000, 240_000)

        private fun createRandom(grandpaActor: GrandpaActor): RandomUtil {
            return RandomFactory.create(SeedProvider.next() + grandpaActor.hashCode())
        }

        private fun runScene(actor: GrandpaActor, sceneIndex: Int, skipIntro: Boolean) {
            var index = sceneIndex
            // Stopping first clears whatever the spine actor was doing before the scene takes
            // over.
            actor.spineActor.stopAll()
            actor.spineActor.onTap.set(actor.context.tapTarget)
            // For example, with the controller free and skipIntro false, scene 5 becomes 1 and scene 2
            // becomes 0. If the controller is busy, the index stays as given.
            if (index in 2..5) {
                // The cast throws ClassCastException if the holder's script is not a
                // ScriptGrandpaController.
                val controller = actor.context.scriptHolder.script as ScriptGrandpaController
                if (!controller.isBusy()) {
                    // When skipIntro is true, the controller skips its intro and the original season index
                    // is kept.
                    if (skipIntro) {
                        controller.skipIntro()
                    } else {
                        // Fold the scene index back into 0..1
                        index %= 2
                    }
                }
            }
            actor.startScript(SceneScript(actor.spineActor, index), actor.onScriptCancelled)
        }
    }
}
