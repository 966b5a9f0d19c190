package de.braretix.chat.business.model.xmpp

/**
 * The pubsub subscription state an owner sets for a JID (XEP-0060 8.8.2): subscribed, or none to
 * remove the subscription.
 */
enum class SubscriptionState(val xmlValue: String) {
    /**
     * The xmlValue strings go into the stanza unescaped, so they must stay safe inside a
     * single-quoted attribute.
     */
    SUBSCRIBE("subscribed"),
    UNSUBSCRIBE("none"),
}
