// Stand-in for the landscape engine's helper that turns a facing into the sign of its x axis.
package i5

@Suppress("ClassName")
object p_2 {
    fun c(facing: Int) = if (facing == 2) -1 else 1
}
