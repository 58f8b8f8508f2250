package mood

/**
 * The head clips that show the grandpa's mood.
 */
object MoodAnimations {
    val names = arrayOf("head/calm", "head/smile", "head/tired")
}
