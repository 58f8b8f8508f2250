// Stand-in for the landscape engine's name hashing, as display objects hash their names.
package names

import text.HashUtil

object NameHasher {
    fun hash(name: String) = HashUtil.hash(name)
}
