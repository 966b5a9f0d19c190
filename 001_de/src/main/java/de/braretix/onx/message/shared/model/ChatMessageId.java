package de.braretix.onx.message.shared.model;

import java.io.Serializable;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of a chat message, a UUID.
 */
@ParametersAreNonnullByDefault
public final class ChatMessageId implements Serializable {

  private static final long serialVersionUID = 1L;

  private String _id;

  /** For GWT serialization. */
  ChatMessageId() {
  }

  public ChatMessageId(final UUID id) {
    _id = id.toString();
  }

  /**
   * @throws IllegalArgumentException when the string is no UUID
   */
  @Nonnull
  public static ChatMessageId parseNonnull(final String value) {
    return new ChatMessageId(UUID.fromString(value));
  }

  @Nonnull
  public UUID getId() {
    return UUID.fromString(_id);
  }

  @Nonnull
  public String asString() {
    return _id;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof ChatMessageId && ((ChatMessageId) o)._id.equals(_id);
  }

  @Override
  public int hashCode() {
    return _id.hashCode();
  }

  @Override
  public String toString() {
    return _id;
  }
}
