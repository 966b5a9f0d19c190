package de.braretix.onx.message.shared.model;

import de.braretix.onx.container.shared.model.SearchableId;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.shared.model.UuidId;

/**
 * The id of a chat (conversation), a UUID.
 */
@ParametersAreNonnullByDefault
public final class ConversationId extends UuidId implements SearchableId {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  ConversationId() {
  }

  public ConversationId(final UUID id) {
    super(id);
  }

  /**
   * @throws IllegalArgumentException when the string is no UUID
   */
  @Nonnull
  public static ConversationId parseNonnull(final String value) {
    // Never returns null: malformed input throws IllegalArgumentException from UUID.fromString
    // instead.
    return new ConversationId(UUID.fromString(value));
  }
}
