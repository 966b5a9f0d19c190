package de.braretix.onx.workstream.shared.model;

import de.braretix.onx.container.shared.model.SearchableId;

import de.braretix.onx.container.shared.model.GlobalId;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of a workstream message, canonically "WORKSTREAM_MESSAGE,&lt;id&gt;"; in a history token
 * it stands as the plain number.
 */
@ParametersAreNonnullByDefault
public final class WorkstreamMessageId implements GlobalId, SearchableId {

  private static final long serialVersionUID = 1L;

  /**
   * Prefix of asString and visible to the package. Changing it changes every stored canonical id.
   */
  static final String KIND = "WORKSTREAM_MESSAGE";

  private long _id;

  /** For GWT serialization. */
  WorkstreamMessageId() {
  }

  /**
   * The Long is unboxed here, so a null id throws NullPointerException.
   */
  public WorkstreamMessageId(final Long id) {
    _id = id;
  }

  /**
   * @return "WORKSTREAM_MESSAGE,&lt;id&gt;"
   */
  @Nonnull
  @Override
  public String asString() {
    // For example, id 42 gives "WORKSTREAM_MESSAGE,42".
    return KIND + "," + _id;
  }

  /**
   * @return the plain number, as the message's history token names it ("workstreamItem/&lt;id&gt;")
   */
  @Override
  public String toString() {
    // For example, id 42 gives "42", with no kind prefix.
    return String.valueOf(_id);
  }

  @Override
  public boolean equals(final Object o) {
    // Two ids are equal exactly when their numbers match.
    return o instanceof WorkstreamMessageId && ((WorkstreamMessageId) o)._id == _id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(_id);
  }
}
