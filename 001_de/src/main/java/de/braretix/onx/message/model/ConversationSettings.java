/*
 * Holds one person's settings for one chat, muted and hidden, with the time they were last
 * modified, as an immutable value keyed by chat id and participant id.
 */
package de.braretix.onx.message.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * A person's settings of a chat.
 */
@ParametersAreNonnullByDefault
public class ConversationSettings {

  private final ConversationId _conversationId;
  private final PersonId _participantId;
  private final boolean _muted;
  /**
   * Independent of _muted: no check ties the two, so a hidden chat may be muted or not.
   */
  private final boolean _hidden;
  private final DateTime _modifyDate;

  /**
   * The caller supplies modifyDate; it is not set to now here. Muted comes before hidden, and both
   * are boolean, so swapped arguments still compile.
   */
  public ConversationSettings(final ConversationId conversationId, final PersonId participantId, final boolean muted,
      final boolean hidden, final DateTime modifyDate) {
    _conversationId = conversationId;
    _participantId = participantId;
    _muted = muted;
    _hidden = hidden;
    _modifyDate = modifyDate;
  }

  @Nonnull
  public ConversationId getConversationId() {
    return _conversationId;
  }

  @Nonnull
  public PersonId getParticipantId() {
    return _participantId;
  }

  public boolean isMuted() {
    return _muted;
  }

  public boolean isHidden() {
    return _hidden;
  }

  @Nonnull
  public DateTime getModifyDate() {
    return _modifyDate;
  }
}
