/*
 * Suggestion entry for a person. It carries the profile id, the name, an optional logo, the modify
 * date, and two flags for whether the profile is active and whether it is blocked.
 */
package de.braretix.onx.searchnew.shared.model;

import java.util.Date;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import de.braretix.onx.common.shared.model.ProfileId;

/**
 * A suggested person.
 */
public class PersonSuggest extends SuggestModel<ProfileId, PersonSuggest> {

  private static final long serialVersionUID = 1L;

  private ProfileId _id;
  private String _name;
  /**
   * Null when the profile has no logo.
   */
  @Nullable
  private String _logo;
  private Date _modifyDate;
  /**
   * Active and blocked are independent flags, so a profile can be both at once.
   */
  private boolean _active;
  private boolean _blocked;

  /** For GWT serialization. */
  PersonSuggest() {
  }

  public PersonSuggest(final ProfileId id, final String name, @Nullable final String logo, final Date modifyDate,
      final boolean active, final boolean blocked) {
    _id = id;
    _name = name;
    _logo = logo;
    _modifyDate = modifyDate;
    _active = active;
    // Stores each argument as given, with no check or copy; only the logo is marked as nullable.
    _blocked = blocked;
  }

  @Override
  public ProfileId getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  @CheckForNull
  public String getLogo() {
    return _logo;
  }

  public Date getModifyDate() {
    return _modifyDate;
  }

  public boolean isActive() {
    return _active;
  }

  public boolean isBlocked() {
    return _blocked;
  }
}
