package de.braretix.onx.message.util;

import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.message.model.Conversation;

/**
 * Helpers for chats.
 */
@ParametersAreNonnullByDefault
public final class Conversations {

  private Conversations() {
  }

  /**
   * The first participant of the chat other than the given person, removed ones included (the
   * other person of a one-on-one chat stays its other person).
   */
  @CheckForNull
  public static PersonId firstRecipientId(final Conversation conversation, final PersonId self) {
    // Current participants are searched first, so a removed one is returned only when no current
    // participant other than self exists; returns null when there is no one but self.
    return Stream.concat(conversation.getParticipants().stream(),
            conversation.getDeletedParticipants().stream())
        .filter(participant -> !participant.equals(self))
        .findFirst()
        .orElse(null);
  }
}
