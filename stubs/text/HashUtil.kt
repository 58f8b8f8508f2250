// Stand-in for the landscape engine's name hashing.
package text

object HashUtil {
    fun hash(name: String) = name.hashCode()
}
