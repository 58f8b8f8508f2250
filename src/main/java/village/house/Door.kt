package village.house

import prop.PropActor
import rs.lib.mp.pixi.DisplayObject

/**
 * The house door, on its node of the house.
 */
class Door(val node: PropActor.Node) : DisplayObject("door")
