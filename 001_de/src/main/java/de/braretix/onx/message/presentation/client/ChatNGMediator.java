/*
 * Lazily creates one ChatNGClientFactory through GWT deferred binding and hands that same instance
 * to every caller.
 */
package de.braretix.onx.message.presentation.client;

import com.google.gwt.core.client.GWT;

import de.braretix.onx.message.presentation.client.impl.DefaultChatNGClientFactory;

import javax.annotation.Nonnull;

/**
 * Mediator to make the ChatNG instance accessible via singleton pattern.
 */
public class ChatNGMediator {
    private static ChatNGClientFactory _instance;

    @Nonnull
    public static ChatNGClientFactory getInstance() {
        // Only the first call creates the instance; later calls reuse it, so the may-chat flag set
        // on it is shared by all callers.
        if (_instance == null) {
            _instance = GWT.create(DefaultChatNGClientFactory.class);
        }
        return _instance;
    }
}
