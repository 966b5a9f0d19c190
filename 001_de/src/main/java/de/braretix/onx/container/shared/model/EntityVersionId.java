package de.braretix.onx.container.shared.model;

import java.io.Serializable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of one version of an entity, canonically "ENTITY_VERSION,&lt;id&gt;".
 */
@ParametersAreNonnullByDefault
public final class EntityVersionId implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The prefix includes the comma. ItemId.parseSafe does not handle this kind, since this class is
   * no ItemId.
   */
  private static final String PREFIX = "ENTITY_VERSION,";

  private long _id;

  /** For GWT serialization. */
  EntityVersionId() {
  }

  public EntityVersionId(final long id) {
    _id = id;
  }

  /**
   * @return the version id of "ENTITY_VERSION,&lt;id&gt;", or null when the string is no version id
   */
  @CheckForNull
  public static EntityVersionId parse(@Nullable final String value) {
    // startsWith is case-sensitive and needs the comma, so "ENTITY_VERSION7" or "entity_version,7"
    // give null.
    if (value == null || !value.startsWith(PREFIX)) {
      return null;
    }
    try {
      // Long.parseLong accepts a sign: "ENTITY_VERSION,+3" parses, and asString then gives
      // "ENTITY_VERSION,3". An empty or overflowing number throws and yields null.
      return new EntityVersionId(Long.parseLong(value.substring(PREFIX.length())));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public long getId() {
    return _id;
  }

  @Nonnull
  public String asString() {
    return PREFIX + _id;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof EntityVersionId && ((EntityVersionId) o)._id == _id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(_id);
  }

  @Override
  public String toString() {
    return asString();
  }
}
