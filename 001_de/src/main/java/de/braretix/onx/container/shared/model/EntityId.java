package de.braretix.onx.container.shared.model;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of an entity, canonically "ENTITY,&lt;id&gt;"; as a global id it is that string too.
 */
@ParametersAreNonnullByDefault
public final class EntityId extends ItemId implements GlobalId, SearchableId {

  private static final long serialVersionUID = 1L;

  static final String KIND = "ENTITY";

  private long _id;

  /** For GWT serialization. */
  EntityId() {
  }

  public EntityId(final long id) {
    _id = id;
  }

  /**
   * @return the entity id of "ENTITY,&lt;id&gt;", or null when the string is no entity id
   */
  @CheckForNull
  public static EntityId parse(@Nullable final String value) {
    // parseSafe also accepts drive shares and chats. Those give null here, as do malformed
    // strings.
    final ItemId itemId = parseSafe(value);
    return itemId instanceof EntityId ? (EntityId) itemId : null;
  }

  public long getId() {
    return _id;
  }

  @Override
  public <R> R accept(final ItemIdVisitor<R> visitor) {
    return visitor.visit(this);
  }

  @Nonnull
  @Override
  public String toCanonicalString() {
    // For example, new EntityId(42) gives "ENTITY,42", which parse turns back into an equal id.
    return KIND + "," + _id;
  }

  @Nonnull
  @Override
  public String asString() {
    return toCanonicalString();
  }

  @Override
  public boolean equals(final Object o) {
    // Equality and hash use only the numeric id, matching the canonical string.
    return o instanceof EntityId && ((EntityId) o)._id == _id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(_id);
  }
}
