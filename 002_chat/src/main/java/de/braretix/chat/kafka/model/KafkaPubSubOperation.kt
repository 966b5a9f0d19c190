/*
 * Defines how a pub-sub operation looks in Kafka and converts it both ways to and from the
 * business PubSubOperation. Each operation becomes a type tag plus only the payload its variant
 * needs: subscribers for subscribe and unsubscribe, and a chat message id for publish. Fields that
 * stay null are left out of the JSON.
 */
package de.braretix.chat.kafka.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.chat.business.model.xmpp.PubSubOperation
import de.braretix.chat.business.model.xmpp.PubSubOperation.CreateNode
import de.braretix.chat.business.model.xmpp.PubSubOperation.DeleteNode
import de.braretix.chat.business.model.xmpp.PubSubOperation.PublishMessage
import de.braretix.chat.business.model.xmpp.PubSubOperation.Subscribe
import de.braretix.chat.business.model.xmpp.PubSubOperation.Unsubscribe
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

/**
 * NON_NULL drops absent fields, so a CREATE_NODE operation is written with the type field alone.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class KafkaPubSubOperation(
    @JsonProperty("type")
    val type: Type,
    @JsonProperty("subscribers")
    val subscribers: List<ProfileId>? = null,
    @JsonProperty("chatMessageId")
    val chatMessageId: ChatMessageId? = null,
) {

    enum class Type {
        CREATE_NODE, DELETE_NODE, SUBSCRIBE, UNSUBSCRIBE, PUBLISH_MESSAGE
    }

    companion object {

        /**
         * The when is used as a value and has no else branch, so a new PubSubOperation variant
         * will not compile until it is mapped here.
         */
        fun PubSubOperation.toKafkaPubSubOperation() =
            when (this) {
                is CreateNode -> KafkaPubSubOperation(Type.CREATE_NODE)
                is DeleteNode -> KafkaPubSubOperation(Type.DELETE_NODE)
                is Subscribe -> KafkaPubSubOperation(Type.SUBSCRIBE, this.subscribers)
                is Unsubscribe -> KafkaPubSubOperation(Type.UNSUBSCRIBE, this.subscribers)
                is PublishMessage -> KafkaPubSubOperation(Type.PUBLISH_MESSAGE, null, this.chatMessageId)
            }

        /**
         * This is the inverse mapping. It tolerates a missing subscriber list but requires a chat
         * message id.
         */
        fun KafkaPubSubOperation.toPubSubOperation() =
            when (type) {
                Type.CREATE_NODE -> CreateNode
                Type.DELETE_NODE -> DeleteNode
                // A SUBSCRIBE record without subscribers becomes a subscription with an empty list
                // instead of failing.
                Type.SUBSCRIBE -> Subscribe(subscribers ?: listOf())
                Type.UNSUBSCRIBE -> Unsubscribe(subscribers ?: listOf())
                // error throws IllegalStateException when a PUBLISH_MESSAGE record has no
                // chatMessageId.
                Type.PUBLISH_MESSAGE -> PublishMessage(chatMessageId ?: error("Required value was null."))
            }
    }

}
