/*
 * Holds a Jabber id as node, domain and optional resource, printed as node@domain/resource and
 * parsed back from that form.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.model.ProfileId

data class JabberId(
    val node: String,
    val domain: String,
    val resource: String? = null
) {

    override fun toString(): String {
        val resourceSuffix = resource?.let { "/$it" } ?: ""
        return "$node@$domain$resourceSuffix"
    }

    companion object {
        fun parse(jabberId: String): JabberId {
            // Splits only at the first '@' and then the first '/': 'a@b@c/r' gives node 'a',
            // domain 'b@c', resource 'r'.
            val splitNode = jabberId.split("@", limit = 2)

            // Input with no '@' throws, while '@x' is accepted with an empty node.
            return if (1 < splitNode.size) {
                val splitDomain = splitNode[1].split("/", limit = 2)
                val node = splitNode[0]
                val domain = splitDomain[0]
                val resource = splitDomain.getOrNull(1)
                JabberId(node, domain, resource)
            } else {
                throw IllegalArgumentException("Jabber Id '$jabberId' is not a valid jabber id")
            }
        }

        fun ProfileId.toJabberId(domain: String): JabberId = JabberId(this.value.toString(), domain)
    }
}
