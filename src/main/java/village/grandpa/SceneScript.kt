package village.grandpa

import actors.PigActor
import app.grandpa.ScriptGrandpaController
import script.Script
import village.VillageLandscape

/**
 * Runs the village's scene of the index on grandpa, through the controller that the village
 * holds, until the scene finishes.
 */
class SceneScript(spineActor: PigActor, index: Int) : Script() {
    /**
     * Read once, at construction. The holder must already hold a ScriptGrandpaController, or the
     * cast throws.
     */
    private val controller =
        (spineActor.landscapeView.landscape as VillageLandscape).grandpaContext.scriptHolder.script as ScriptGrandpaController
    private val scene = controller.scene(index, spineActor)

    val interruptible: Boolean
        get() = scene.interruptible

    fun position() = scene.currentPosition()

    override fun onStart() {
        controller.start(scene)
    }

    override fun update(dt: Float) {
        // Ticks the whole controller, then ends on the same tick that the scene finishes.
        controller.tick(dt)
        if (scene.isFinished) end()
    }
}
