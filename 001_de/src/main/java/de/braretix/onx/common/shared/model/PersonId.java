package de.braretix.onx.common.shared.model;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of a person (a row of the person table); the same number is the id of the person's
 * profile.
 */
@ParametersAreNonnullByDefault
public final class PersonId implements Serializable {

  private static final long serialVersionUID = 1L;

  private long _id;

  /** For GWT serialization. */
  PersonId() {
  }

  public PersonId(final long id) {
    _id = id;
  }

  public long getId() {
    return _id;
  }

  @Nonnull
  public ProfileId asProfileId() {
    // Keeps the number and changes the kind: PersonId 42 becomes a ProfileId written "PROFILE,42".
    return new ProfileId(_id);
  }

  @Override
  public boolean equals(final Object o) {
    // Equal only to a PersonId with the same number. A ProfileId with that number is never equal.
    return o instanceof PersonId && ((PersonId) o)._id == _id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(_id);
  }

  /** The number, as history tokens and chat routes write it ("PROFILE," + id). */
  @Override
  public String toString() {
    return String.valueOf(_id);
  }
}
