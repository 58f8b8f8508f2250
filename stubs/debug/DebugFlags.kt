// Stand-in for the landscape engine's debug flags, all off as in a release build unless set.
package debug

object DebugFlags {
    var enabled = false
    var simpleLighting = false
    var disableScenes = false
    var randomScene = false
}
