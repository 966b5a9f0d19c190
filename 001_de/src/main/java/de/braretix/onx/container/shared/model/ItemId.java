package de.braretix.onx.container.shared.model;

import java.io.Serializable;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.drive.shared.model.DriveShareId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * The id of an item of any kind, canonically "KIND,&lt;id&gt;", such as "ENTITY,42" or
 * "CHAT,&lt;uuid&gt;". The kinds are entities, drive shares and chats.
 */
@ParametersAreNonnullByDefault
public abstract class ItemId implements Serializable {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization and subclasses. */
  protected ItemId() {
  }

  /**
   * @return the item id of the canonical string, or null when it is no item id of a known kind
   */
  @CheckForNull
  public static ItemId parseSafe(@Nullable final String value) {
    if (value == null) {
      return null;
    }
    // This splits at the first comma, so the id part may hold more commas. "ENTITY,1,2" reaches
    // parseLong as "1,2" and gives null.
    final int comma = value.indexOf(',');
    if (comma < 0) {
      return null;
    }
    final String kind = value.substring(0, comma);
    final String id = value.substring(comma + 1);
    try {
      // An empty kind, as in ",5", falls to default.
      switch (kind) {
      case EntityId.KIND:
        // parseLong accepts a sign, so "ENTITY,-7" parses to id -7.
        return new EntityId(Long.parseLong(id));
      case DriveShareId.KIND:
        // Drive share ids are taken as they stand and refused only when empty.
        return id.isEmpty() ? null : new DriveShareId(id);
      case Chat.KIND:
        // UUID.fromString throws IllegalArgumentException on malformed text, which is caught
        // below.
        return new Chat(new ConversationId(UUID.fromString(id)));
      default:
        // Unknown kinds, "ENTITY_VERSION" among them, give null.
        return null;
      }
    } catch (IllegalArgumentException e) {
      // NumberFormatException is an IllegalArgumentException too.
      return null;
    }
  }

  /**
   * Calls the visitor's method for this id's kind.
   */
  public abstract <R> R accept(ItemIdVisitor<R> visitor);

  /**
   * @return "KIND,&lt;id&gt;"
   */
  @Nonnull
  public abstract String toCanonicalString();

  @Override
  public String toString() {
    return toCanonicalString();
  }

  /**
   * A chat as an item: "CHAT,&lt;uuid&gt;".
   */
  public static final class Chat extends ItemId {

    private static final long serialVersionUID = 1L;

    static final String KIND = "CHAT";

    private ConversationId _conversationId;

    /** For GWT serialization. */
    Chat() {
    }

    public Chat(final ConversationId conversationId) {
      _conversationId = conversationId;
    }

    @Nonnull
    public ConversationId getConversationId() {
      return _conversationId;
    }

    @Override
    public <R> R accept(final ItemIdVisitor<R> visitor) {
      // Visitors get the ConversationId, not this Chat; DefaultItemIdVisitor wraps it back into a
      // Chat.
      return visitor.visit(_conversationId);
    }

    @Override
    public String toCanonicalString() {
      return KIND + "," + _conversationId.asString();
    }

    @Override
    public boolean equals(final Object o) {
      return o instanceof Chat && ((Chat) o)._conversationId.equals(_conversationId);
    }

    @Override
    public int hashCode() {
      return _conversationId.hashCode();
    }
  }
}
