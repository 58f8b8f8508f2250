// Stand-in for the landscape engine's position animation of a prop, lit by its colour source.
package animation

class PositionAnimation(val source: Any) {
    var y = 0f
    var z = 0f
}
