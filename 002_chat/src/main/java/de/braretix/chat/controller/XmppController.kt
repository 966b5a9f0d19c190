/*
 * Exposes one authenticated endpoint, GET /api/xmpp/login, that hands the caller's
 * AuthorizationContext to XmppApplicationService and returns its XmppLoginDto unchanged.
 */
package de.braretix.chat.controller

import de.braretix.chat.application.XmppApplicationService
import de.braretix.chat.application.model.XmppLoginDto
import de.braretix.chat.authorization.AuthorizationContext
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/xmpp")
class XmppController(
    private val xmppApplicationService: XmppApplicationService
) {

    @GetMapping("/login")
    fun getXmppLogin(authContext: AuthorizationContext): XmppLoginDto {
        // The controller holds no state, so each call delegates directly to the service.
        return xmppApplicationService.getXmppLogin(authContext)
    }

}
