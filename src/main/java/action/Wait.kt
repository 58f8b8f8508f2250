package action

import script.ClipRequirement

/** Lets the clip on the body's track 0 play to its end, as ClipRequirement does. */
class Wait : ClipRequirement()
