/*
 * Synchronous GWT RPC contract for presence lookups, mapped to the /chat path. The server
 * implements it, and the client proxy is created from it.
 */
package de.braretix.onx.conversation.presentation.shared;

import com.google.gwt.user.client.rpc.RemoteService;

import de.braretix.onx.chat.shared.model.JabberPresence;
import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.gwtwidgets.server.spring.GWTRequestMapping;

@GWTRequestMapping(ChatController.URL)
@ParametersAreNonnullByDefault
public interface ChatController extends RemoteService {

	/**
	 * Shared with the client, which points its proxy at this same path.
	 */
	String URL = "/chat";

	@Nonnull
	JabberPresence getPresenceByUserId(final PersonId personId);

}
