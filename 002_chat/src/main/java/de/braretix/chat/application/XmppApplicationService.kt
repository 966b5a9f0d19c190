/*
 * Handles XMPP requests. It forwards node resync to XmppService and issues login data: the
 * caller's Jabber ID, built from their profile ID and the configured domain, plus a short-lived
 * JWT that carries that ID.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.XmppLoginDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.XmppService
import de.braretix.chat.business.model.xmpp.JabberId.Companion.toJabberId
import de.braretix.jwtfilter.generator.JwtClaimsBuilder
import de.braretix.jwtfilter.generator.JwtGenerator
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class XmppApplicationService(
    private val xmppService: XmppService,
    @Value("\${just.chat.domain}") private val domain: String,
    @Qualifier("ejabberdJwtGenerator") private val ejabberdJwtGenerator: JwtGenerator,
) {
    companion object {
        private const val DEFAULT_LIFETIME_IN_MINUTES = 2L
    }

    fun clearAndSyncChatNodes() = xmppService.clearAndSyncChatNodes()

    fun getXmppLogin(authContext: AuthorizationContext): XmppLoginDto {
        val jabberId = authContext.profileId.toJabberId(domain)
        // The token is signed by the generator bean qualified as ejabberdJwtGenerator. Its only
        // custom claim is jid, the same Jabber ID string the DTO returns.
        val token = ejabberdJwtGenerator.generateJWT(
            JwtClaimsBuilder()
                .withCustomClaim("jid", jabberId.toString())
                .withLifetime(DEFAULT_LIFETIME_IN_MINUTES),
        )
        return XmppLoginDto(jabberId, token)
    }
}
