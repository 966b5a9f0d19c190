/*
 * Search result badge for a chat found by its messages or participants, keyed by ConversationId.
 * It adds no fields of its own and sends visitors to visitConversation, apart from the
 * title-matched chat badge.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.message.shared.model.ConversationId;
import java.util.Collection;
import java.util.Date;

import javax.annotation.CheckForNull;

/**
 * A chat found by its messages or participants.
 */
public class ConversationSearchResultBadgeModel extends SearchResultBadgeModel<ConversationId, ConversationSearchResultBadgeModel> {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  ConversationSearchResultBadgeModel() {
  }

  public ConversationSearchResultBadgeModel(final ConversationId id, @CheckForNull final String name, @CheckForNull final Date modifyDate,
      final Collection<BadgeField> foundInFields) {
    super(id, name, modifyDate, foundInFields);
  }

  @Override
  public <R> R visit(final SearchResultBadgeVisitor<R> visitor) {
    // Kept apart from visitChat, so a visitor can treat chats found by content differently from
    // those found by title.
    return visitor.visitConversation(this);
  }
}
