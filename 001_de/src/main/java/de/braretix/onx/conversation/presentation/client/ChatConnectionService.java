/*
 * Client-facing contract for asking the server for a person's chat presence, returned as a promise
 * that carries either the presence or a Throwable.
 */
package de.braretix.onx.conversation.presentation.client;

import de.braretix.onx.chat.shared.model.JabberPresence;
import de.braretix.onx.common.presentation.client.model.Promise;
import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ChatConnectionService {

	Promise<JabberPresence, Throwable> getPresenceByUserId(PersonId id);

}
