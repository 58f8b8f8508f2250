// Stand-in for the landscape engine's lighting of a colour transform: the target's red, green
// and blue take the light of the source.
package color

import landscape.Lighting

fun applyColorTransform(target: String, transform: FloatArray, source: Lighting, kind: String) {
    for (i in 0..2) transform[i] *= source.level()
}
