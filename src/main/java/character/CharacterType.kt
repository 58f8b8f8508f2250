package character

/**
 * Who a figure of the village belongs to.
 */
enum class CharacterType { NONE, GRANDPA, GRANDMA, HUMAN }
