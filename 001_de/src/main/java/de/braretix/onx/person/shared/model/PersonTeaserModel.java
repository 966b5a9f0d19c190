package de.braretix.onx.person.shared.model;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.shared.model.PersonId;

/**
 * What a person's teaser and profile options show of a person, as seen by the caller.
 */
@ParametersAreNonnullByDefault
public class PersonTeaserModel implements Serializable {

  /**
   * Fields are not final, since GWT serialization fills them in after the protected no-argument
   * constructor.
   */
  private static final long serialVersionUID = 1L;

  private PersonId _id;

  private String _fullName;

  private boolean _active;

  private boolean _blocked;

  private boolean _invitationPending;

  /** For GWT serialization and subclasses. */
  protected PersonTeaserModel() {
  }

  /**
   * Subclasses pass every field here; only deserialization goes through the no-argument
   * constructor.
   */
  public PersonTeaserModel(final PersonId id, final String fullName, final boolean active, final boolean blocked,
                           final boolean invitationPending) {
    _id = id;
    _fullName = fullName;
    _active = active;
    _blocked = blocked;
    _invitationPending = invitationPending;
  }

  @Nonnull
  public PersonId getId() {
    return _id;
  }

  @Nonnull
  public String getFullName() {
    return _fullName;
  }

  public boolean isActive() {
    return _active;
  }

  public boolean isBlocked() {
    return _blocked;
  }

  /**
   * @return true while the person's contact invitation to the caller waits for an answer
   */
  public boolean isInvitationPending() {
    return _invitationPending;
  }
}
