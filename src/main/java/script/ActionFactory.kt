package script

import kotlin.reflect.KClass

/**
 * Builds the actions that a scene queues by class, from the arguments given with the class.
 */
class ActionFactory {
    private val makers = HashMap<KClass<*>, (Array<Any>) -> Action>()

    /**
     * Registering a class again replaces its maker.
     */
    fun <T : Action> register(type: KClass<out T>, maker: (Array<Any>) -> Action) {
        makers[type] = maker
    }

    /**
     * An unregistered class throws IllegalStateException. The argument cast is unchecked, so each
     * maker casts its own elements.
     */
    @Suppress("UNCHECKED_CAST")
    fun create(type: KClass<*>, args: Array<out Any?>): Action =
        checkNotNull(makers[type]) { "no action registered for ${type.simpleName}" }(args as Array<Any>)
}
