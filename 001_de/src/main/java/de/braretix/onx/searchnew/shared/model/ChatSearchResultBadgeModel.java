/*
 * Search result badge for a chat matched by its title and keyed by ChatId. It adds no fields to
 * what the superclass keeps and sends visitors to visitChat.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.BadgeField;
import java.util.Collection;
import java.util.Date;

import javax.annotation.CheckForNull;

/**
 * A chat found by its title.
 */
public class ChatSearchResultBadgeModel extends SearchResultBadgeModel<ChatId, ChatSearchResultBadgeModel> {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  ChatSearchResultBadgeModel() {
  }

  public ChatSearchResultBadgeModel(final ChatId id, @CheckForNull final String name, @CheckForNull final Date modifyDate,
      final Collection<BadgeField> foundInFields) {
    super(id, name, modifyDate, foundInFields);
  }

  @Override
  public <R> R visit(final SearchResultBadgeVisitor<R> visitor) {
    // Chats found by title come here, kept apart from visitConversation, which gets chats found by
    // messages or participants.
    return visitor.visitChat(this);
  }
}
