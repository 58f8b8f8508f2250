// Stand-in for the landscape engine's colour: red, green, blue and alpha from 0 to 1.
package math

import geom.Transform

class Color(val r: Float, val g: Float, val b: Float, val a: Float) {
    constructor(rgb: Transform, a: Float) : this(rgb.x, rgb.y, rgb.z, a)
}
