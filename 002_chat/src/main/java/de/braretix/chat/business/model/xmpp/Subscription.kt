package de.braretix.chat.business.model.xmpp

/**
 * The subscription state to set for one JID on a pubsub node.
 */
data class Subscription(
    val jabberId: JabberId,
    val nodeName: String,
    val state: SubscriptionState,
)
