package de.braretix.onx.message.shared.model;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.shared.model.UuidId;

/**
 * The id of a chat message, a UUID.
 */
@ParametersAreNonnullByDefault
public final class ChatMessageId extends UuidId {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  ChatMessageId() {
  }

  public ChatMessageId(final UUID id) {
    super(id);
  }

  /**
   * @throws IllegalArgumentException when the string is no UUID
   */
  @Nonnull
  public static ChatMessageId parseNonnull(final String value) {
    // UUID.fromString throws IllegalArgumentException for malformed input and never returns null.
    return new ChatMessageId(UUID.fromString(value));
  }
}
