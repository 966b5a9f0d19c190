/*
 * Immutable client event carrying a person's id together with that person's new chat presence.
 * Both values are set once in the constructor and are non-null under the class's default parameter
 * annotation.
 */
package de.braretix.onx.conversation.presentation.client.events;

import de.braretix.onx.chat.shared.model.JabberPresence;
import de.braretix.onx.common.presentation.client.events.ClientEvent;
import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PresenceChangedEvent implements ClientEvent {

	private final PersonId _personId;

	private final JabberPresence _presence;

	public PresenceChangedEvent(final PersonId personId,
			final JabberPresence presence) {
		_personId = personId;
		_presence = presence;
	}

	@Nonnull
	public PersonId getPersonId() {
		return _personId;
	}

	@Nonnull
	public JabberPresence getPresence() {
		return _presence;
	}

}
