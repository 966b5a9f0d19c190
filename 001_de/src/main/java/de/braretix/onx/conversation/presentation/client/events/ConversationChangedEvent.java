/*
 * Immutable client event announcing that the active conversation changed. It carries the new
 * conversation id and the name of the app that caused the change. Both values are fixed in the
 * constructor.
 */
package de.braretix.onx.conversation.presentation.client.events;

import de.braretix.onx.common.presentation.client.events.ClientEvent;
import de.braretix.onx.message.shared.model.ConversationId;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ConversationChangedEvent implements ClientEvent {

	private final ConversationId _newConversationId;
	private final String _sourceApp;


	public ConversationChangedEvent(
			@Nullable ConversationId newConversationId, String sourceApp) {
		_newConversationId = newConversationId;
		_sourceApp = sourceApp;
	}

	/**
	 * The result may be null because the constructor accepts a null id, so listeners must check it
	 * before use.
	 */
	@CheckForNull
	public ConversationId getNewConversationId() {
		return _newConversationId;
	}

	@Nonnull
	public String getSourceApp() {
		return _sourceApp;
	}

}
