/*
 * Contract for starting a chat with a person and for reading and setting a flag that says whether
 * the current user may chat.
 */
package de.braretix.onx.message.presentation.client;

import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Basic interface to build a redesigned chat.
 */
@ParametersAreNonnullByDefault
public interface ChatNGClientFactory {

    public void startChatWith(PersonId personId);

    public boolean isUserMayChat();

    public void setUserMayChat(boolean userMayChat);
}
