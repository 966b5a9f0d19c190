/*
 * Turns chat messages into plain strings through two inner subclasses of MessageTranslator, one
 * for full message text and one for short teasers. Each public call builds a fresh translator
 * bound to the caller's authorization context and delegates to its inherited translate method,
 * with the overrides here supplying text for each message kind. The inner classes are non-static
 * so they can pass this service's injected i18n, user and group dependencies up to the base
 * constructor.
 */
package de.braretix.chat.api.service;

import de.braretix.chat.api.model.ChatType;
import de.braretix.chat.api.service.util.Ids;
import de.braretix.chat.api.service.util.MessageTranslator;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.chat.model.AttachmentChatMessage;
import de.braretix.onx.chat.model.ChatMessage;
import de.braretix.onx.chat.model.TextChatMessage;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class MessageTextServiceImpl implements MessageTextService {

  private final ChatI18nService _i18nService;

  private final UserService _userService;

  private final de.braretix.onx.usergroup.business.impl.UserGroupService _userGroupService;

  private final UserGroupMapper _userGroupMapper;

  @Autowired
  public MessageTextServiceImpl(
      ChatI18nService i18nService,
      UserService userService,
      de.braretix.onx.usergroup.business.impl.UserGroupService userGroupService,
      UserGroupMapper userGroupMapper
  ) {
    _i18nService = i18nService;
    _userService = userService;
    _userGroupService = userGroupService;
    _userGroupMapper = userGroupMapper;
  }

  @Override
  public String messageText(AuthorizationContext authCtx, ChatMessage message) {
    final MessageTextTranslator translator = new MessageTextTranslator(authCtx);
    return translator.translate(message);
  }

  @Override
  public String teaserText(AuthorizationContext authCtx, ChatMessage message, ChatType chatType) {
    final MessageTeaserTranslator translator = new MessageTeaserTranslator(authCtx, chatType);
    return translator.translate(message);
  }

  /**
   * Yields the raw body of text messages and null for attachments, which the interface allows as
   * text that cannot be generated.
   */
  @ParametersAreNonnullByDefault
  private class MessageTextTranslator extends MessageTranslator {

    MessageTextTranslator(AuthorizationContext authCtx) {
      super(authCtx, _i18nService, _userService, _userGroupService, _userGroupMapper);
    }

    @Override
    protected String translateChatMessage(TextChatMessage message) {
      return message.getMessage();
    }

    @Override
    protected String translateAttachmentChatMessage(AttachmentChatMessage message) {
      return null;
    }
  }

  @ParametersAreNonnullByDefault
  private class MessageTeaserTranslator extends MessageTranslator {
    /**
     * Kept separately because withPrefix needs the context for userName lookups.
     */
    private final AuthorizationContext _authCtx;
    private final ChatType _chatType;

    MessageTeaserTranslator(AuthorizationContext authCtx, ChatType chatType) {
      super(authCtx, _i18nService, _userService, _userGroupService, _userGroupMapper);
      _authCtx = authCtx;
      _chatType = chatType;
    }

    @Override
    protected String translateChatMessage(TextChatMessage message) {
      return withPrefix(Ids.userId(message.getSentFrom()), message.getMessage());
    }

    @Override
    protected String translateAttachmentChatMessage(AttachmentChatMessage message) {
      // Attachments are teased by their file name.
      return withPrefix(Ids.userId(message.getSentFrom()), message.getAttachment().getFilename());
    }

    @Override
    protected String translateDeletedMessage(ChatMessage message) {
      // The base class's deleted-message text gets the same sender prefix as other messages.
      return withPrefix(Ids.userId(message.getSentFrom()), super.translateDeletedMessage(message));
    }

    @Nonnull
    private String withPrefix(String senderId, String text) {
      // Own messages get the localized 'me' prefix in every chat type; other senders get their
      // name as prefix only in multi-user chats, and in any other chat type the text stays bare.
      if (senderId.equals(currentUserId())) {
        return _i18nService.withPrefix(locale(), _i18nService.me(locale()), text);
      } else if (_chatType == ChatType.MULTI_USER_CHAT) {
        return _i18nService.withPrefix(locale(), userName(_authCtx, senderId), text);
      } else {
        return text;
      }
    }
  }
}
