/*
 * Asynchronous counterpart of ChatController used by GWT clients. It makes the same call, but the
 * result arrives through the callback instead of as a return value.
 */
package de.braretix.onx.conversation.presentation.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.chat.shared.model.JabberPresence;
import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ChatControllerAsync {

	void getPresenceByUserId(final PersonId personId,
			final AsyncCallback<JabberPresence> callback);

}
