package village

/**
 * Who a human greets in the village.
 */
enum class Person { GRANDPA, GRANDMA, HUMAN }
