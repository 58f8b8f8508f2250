package emotion

/**
 * The grandpa's mood.
 */
class Mood
