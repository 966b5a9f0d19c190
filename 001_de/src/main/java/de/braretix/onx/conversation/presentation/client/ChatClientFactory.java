/*
 * Supplies the chat connection service through which client code requests a person's presence.
 */
package de.braretix.onx.conversation.presentation.client;

import javax.annotation.Nonnull;

public interface ChatClientFactory {

	@Nonnull
	ChatConnectionService connection();

}
