// Stand-in for the landscape engine's debug flags, all off as in a release build.
package debug

object DebugFlags {
    var simpleLighting = false
}
