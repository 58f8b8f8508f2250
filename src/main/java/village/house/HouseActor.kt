/*
 * Shows a house prop whose sprite follows the village culture. After the sprite tree preloads,
 * reflectCulture picks the "VillageHouse" or "WesternHouse" child, makes it the display object and
 * swaps it into the old one's parent; culture events repeat this. onSetup builds nodes w1 to w4
 * with a Door attached to w2. onColorize tints the roof, and shows and tints the snow layer only
 * in winter. onRemoved takes the "door" child off the display root.
 */
package village.house

import animation.PositionAnimation
import village.CultureEvent
import village.VillageLandscape
import color.applyColorTransform
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeTask
import names.NameHasher
import prop.PropActor

class HouseActor(scale: Float) : PropActor("house", scale) {
    private val villageLandscape: VillageLandscape
        get() = getLandscape() as VillageLandscape

    private fun onCultureEvent(ev: CultureEvent) {
        reflectCulture()
    }

    private fun reflectCulture() {
        val current = villageLandscape.culture.currentCulture()
        log("reflectCulture(), $current")
        // RUSSIA and CIS share the village house; WEST gets the western one, and the cast assumes
        // the child is a container.
        houseMc = spriteTree.child(
            when (current) {
                CultureEvent.Culture.RUSSIA,
                CultureEvent.Culture.CIS -> "VillageHouse"
                CultureEvent.Culture.WEST -> "WesternHouse"
            }
        ) as DisplayObjectContainer
        // The old object is captured before the field is overwritten so it can be taken out of its
        // parent.
        val previous = this.displayObject
        this.displayObject = houseMc
        // Swap the old house for the new one in the same parent
        previous?.parent?.let {
            beginUpdate()
            it.removeChild(previous)
            it.addChild(houseMc)
            endUpdate(houseMc)
        }
    }

    /**
     * Set in onSetup; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var door: Door

    /**
     * Assigned only by a successful preload, and reflectCulture reads it, so culture changes are
     * handled only after loading succeeds.
     */
    lateinit var spriteTree: SpriteTree

    lateinit var houseMc: DisplayObjectContainer

    override fun createPreloadTask(): Task =
        SpriteTreeTask(preloadContext(), getLandscape().basePath + "/house", 4)

    override fun onShow() {
        super.onShow()
        // The culture listener is registered here only for playable houses, separately from the
        // one added after preloading.
        if (isPlayable) {
            villageLandscape.culture.events.listenCulture { e: CultureEvent ->
                onCultureEvent(e)
            }
        }
    }

    override fun onInit() {
        super.onInit()
        val positionAnimation = PositionAnimation(colorSource())
        // Places the animation at y 51 and z 0.
        positionAnimation.y = 51.0f
        positionAnimation.z = 0.0f
        addAction(positionAnimation)
    }

    override fun onSetup() {
        nodeBuilder().node("w1")
        val w2 = nodeBuilder().node("w2")
        door = Door(w2)
        w2.attach(door)
        nodeBuilder().node("w3")
        nodeBuilder().add("w4")
    }

    override fun onColorize(mask: FloatArray?, effects: FloatArray?, updatePreview: Boolean) {
        // Children are matched by hashed name, so a missing "roof_top" child is simply skipped.
        val roofHash = NameHasher.hash("roof_top")
        displayRoot().children.find { it.nameHash == roofHash }?.setColorTransform(mask)
        val snowHash = NameHasher.hash("snow_top")
        displayRoot().children.find { it.nameHash == snowHash }?.also {
            // The snow layer is visible only when the season is "winter", and its tint is applied
            // only then.
            it.isVisible = currentSeason() == "winter"
            if (it.isVisible) {
                applyColorTransform(colorTarget(), it.requestColorTransform(), colorSource(), "snow")
                it.applyColorTransform()
            }
        }
    }

    override fun onRemoved() {
        super.onRemoved()
        NameHasher.hash("door").let { hash ->
            displayRoot().children.find { it.nameHash == hash }?.also {
                displayRoot().removeChild(it)
            }
        }
    }

    override fun onPreloaded(event: Task) {
        // On failure, spriteTree stays unset, no sprite is chosen and no culture listener is
        // added.
        if (!event.isSuccess) return
        spriteTree = (event as SpriteTreeTask).tree as SpriteTree
        reflectCulture()
        villageLandscape.culture.events.listenCultureChanged {
            onCultureEvent(it)
        }
    }

    override fun createDisplayObject() = DisplayObjectContainer().also {
        // Wraps the current display object in a new container; checkNotNull throws
        // IllegalStateException if it is null.
        it.addChild(checkNotNull(displayObject))
    }
}
