package person

import actors.PigActor
import character.CharacterType
import event.EventBus

/**
 * A figure of the village, as it sends its messages, with who it belongs to.
 */
class GrandpaActor(override val actor: PigActor, val ownerType: CharacterType) : EventBus.Sender
