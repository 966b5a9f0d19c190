package de.braretix.chat.api.service;

import de.braretix.chat.api.model.ChatType;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.chat.model.ChatMessage;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Service that translates messages to displayable raw text, e.g.
 * for notifications.
 */
@ParametersAreNonnullByDefault
public interface MessageTextService {

  /**
   * Gets the message text for a chat message.
   *
   * @param authCtx the authorization context
   * @param message the message
   * @return the message text or null if the message text can't be generated
   */
  @CheckForNull
  String messageText(AuthorizationContext authCtx, ChatMessage message);


  /**
   * Returns a teaser description of the given {@code message}. The message should
   * be formatted in a short and readable manner, e.g. prefixed with an
   * i18n appropriate 'me' for messages from the user.
   *
   * @param authCtx  the authorization context
   * @param message  the message
   * @param chatType the chat type (since 'prefixing' is different
   *                 e.g. for single user and multi user chats)
   * @return null if no teaser is applicable
   */
  @CheckForNull
  String teaserText(AuthorizationContext authCtx, ChatMessage message, ChatType chatType);
}
