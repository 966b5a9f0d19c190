/*
 * Server side of the chat RPC: a Spring service that answers presence requests by asking the XMPP
 * service. It passes along the authorization context of the user behind the current session.
 */
package de.braretix.onx.conversation.presentation.server;

import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.chat.integration.admin.XmppService;
import de.braretix.onx.chat.shared.model.JabberPresence;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.conversation.presentation.shared.ChatController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChatControllerImpl implements ChatController {

	@Autowired
	private XmppService _xmppService;

	@Autowired
	private SessionAuthorizationContextProvider _authorizationContextProvider;

	@Override
	public JabberPresence getPresenceByUserId(final PersonId personId) {
		// The authorization context is fetched on each call, so every lookup is made for whichever
		// user owns the current session rather than for a cached user.
		return _xmppService.getPresenceByUserId(personId,
				_authorizationContextProvider
						.getAuthorizationContextForCurrentUser());
	}

}
