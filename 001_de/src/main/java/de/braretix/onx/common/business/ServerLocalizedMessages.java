/*
 * Wraps one language's ChatMessages, as built by I18nService.getLocalizedMessages around a proxy
 * for the given locale.
 */
package de.braretix.onx.common.business;

import javax.annotation.Nonnull;

import de.braretix.onx.chat.shared.i18n.ChatMessages;

/**
 * The server's texts of one language.
 */
public class ServerLocalizedMessages {

  private final ChatMessages _chatMessages;

  public ServerLocalizedMessages(@Nonnull final ChatMessages chatMessages) {
    _chatMessages = chatMessages;
  }

  @Nonnull
  public ChatMessages chatMessages() {
    return _chatMessages;
  }
}
