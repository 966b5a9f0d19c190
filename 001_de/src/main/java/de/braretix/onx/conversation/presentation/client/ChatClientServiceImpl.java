/*
 * Looks up a person's chat presence from the client by wrapping the asynchronous GWT RPC proxy for
 * ChatController in a promise. The constructor creates the proxy and points it at the controller's
 * URL once. Every presence request then reuses that proxy.
 */
package de.braretix.onx.conversation.presentation.client;

import com.ellebex.toro.common.shared.util.UrlUtil;
import com.google.gwt.core.client.GWT;

import de.braretix.onx.chat.shared.model.JabberPresence;
import de.braretix.onx.common.presentation.client.model.JsPromise;
import de.braretix.onx.common.presentation.client.model.Promise;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.conversation.presentation.shared.ChatController;
import de.braretix.onx.conversation.presentation.shared.ChatControllerAsync;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class ChatClientServiceImpl implements ChatConnectionService {

	private final ChatControllerAsync _remoteService;

	ChatClientServiceImpl() {
		_remoteService = GWT
				.create(ChatController.class);
		// The proxy is pointed at ChatController.URL, the same path the server-side interface is
		// mapped to.
		UrlUtil.setRemoteServiceUrl(_remoteService, ChatController.URL);
	}

	@Override
	public Promise<JabberPresence, Throwable> getPresenceByUserId(
			final PersonId personId) {
		// The RPC starts inside the promise executor, and the callback built from resolve and
		// reject settles the promise when the server answers.
		return JsPromise.create((resolve, reject) -> {
			_remoteService.getPresenceByUserId(personId,
					JsPromise.createPromiseAsyncCallback(resolve, reject));
		});
	}

}
