/*
 * Closed set of pubsub actions, so a when over them must handle node creation, deletion,
 * subscriber changes and message publishing.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

sealed interface PubSubOperation {
    object CreateNode : PubSubOperation
    object DeleteNode : PubSubOperation
    data class Subscribe(val subscribers: List<ProfileId>) : PubSubOperation
    data class Unsubscribe(val subscribers: List<ProfileId>) : PubSubOperation
    data class PublishMessage(val chatMessageId: ChatMessageId) : PubSubOperation
}
