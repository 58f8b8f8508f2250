// Stand-in for the landscape engine's platform helpers.
package platform

object SystemUtil {
    fun getTimeMillis() = System.currentTimeMillis()
}
