/*
 * Records that a change of a given type happened in one chat at a given time, as an immutable
 * value; it keeps no person field.
 */
package de.braretix.onx.message.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.message.shared.model.ConversationChangeType;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * Something that happened to a person in a chat, and when.
 */
@ParametersAreNonnullByDefault
public class ConversationChange {

  private final ConversationChangeType _changeType;
  private final ConversationId _conversationId;
  private final DateTime _createDate;

  /**
   * The arguments are stored unchecked; since ConversationChangeType has only LEFT, each change
   * records a leaving.
   */
  public ConversationChange(final ConversationChangeType changeType, final ConversationId conversationId,
      final DateTime createDate) {
    _changeType = changeType;
    _conversationId = conversationId;
    _createDate = createDate;
  }

  @Nonnull
  public ConversationChangeType getChangeType() {
    return _changeType;
  }

  @Nonnull
  public ConversationId getConversationId() {
    return _conversationId;
  }

  @Nonnull
  public DateTime getCreateDate() {
    return _createDate;
  }
}
