// Stand-in for the landscape engine's three-component transform.
package geom

class Transform(val x: Float, val y: Float, val z: Float) {
    constructor(all: Float) : this(all, all, all)

    operator fun times(f: Float) = Transform(x * f, y * f, z * f)
}
