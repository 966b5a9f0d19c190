/*
 * Starts a chat by firing a global start-conversation event, and keeps the may-chat flag in a
 * plain field.
 */
package de.braretix.onx.message.presentation.client.impl;

import com.ellebex.toro.client.event.GlobalEventManager;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.message.presentation.client.ChatNGClientFactory;

/**
 * Basic implementation for the new chat extension/plugin.
 */
public class DefaultChatNGClientFactory implements ChatNGClientFactory {

    /**
     * Starts false, so the user counts as unable to chat until setUserMayChat(true) is called.
     */
    private boolean _userMayChat = false;

    @Override
    public void startChatWith(final PersonId personId) {
        // Only fires the event, and the may-chat flag is not consulted here; whatever listens for
        // the event opens the conversation.
        GlobalEventManager.getInstance().fireStartConversationWithPersonEvent(personId);
    }

    @Override
    public boolean isUserMayChat() {
        return _userMayChat;
    }

    @Override
    public void setUserMayChat(boolean userMayChat) {
        _userMayChat = userMayChat;
    }
}
