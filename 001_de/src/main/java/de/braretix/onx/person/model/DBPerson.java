/*
 * Holds the values of one person row, read once from a JDBC ResultSet that is already positioned
 * on that row. The constructor reads the columns by name, so every query that maps rows to
 * DBPerson must select all twelve of them. The services here do so with SELECT *. isActive,
 * isBlocked and isDeleted compare the stored Status, whose constant names must match the text in
 * the status column.
 */
package de.braretix.onx.person.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;

/**
 * A row of the person table.
 */
@ParametersAreNonnullByDefault
public class DBPerson {

  /** The states of an account. */
  public enum Status {
    /** Registered, waiting for the activation link. */
    INACTIVE,
    ACTIVE,
    BLOCKED,
    DELETED
  }

  private final PersonId _id;
  private final TenantId _tenantId;
  private final String _email;
  @Nullable
  private final String _passwordHash;
  private final String _firstName;
  private final String _lastName;
  private final String _languageId;
  private final Status _status;
  private final boolean _administrator;
  @Nullable
  private final String _image;
  private final Date _modifyDate;
  @Nullable
  private final Boolean _termsAccepted;

  public DBPerson(final ResultSet row) throws SQLException {
    _id = new PersonId(row.getLong("id"));
    // tenant_id is read as a UUID object and then wrapped in TenantId.
    _tenantId = new TenantId(row.getObject("tenant_id", UUID.class));
    _email = row.getString("email");
    _passwordHash = row.getString("password_hash");
    _firstName = row.getString("first_name");
    _lastName = row.getString("last_name");
    _languageId = row.getString("language_id");
    // Status.valueOf throws IllegalArgumentException for text that is not a constant name, and
    // NullPointerException for null, so mapping such a row fails.
    _status = Status.valueOf(row.getString("status"));
    // getBoolean reads SQL NULL as false.
    _administrator = row.getBoolean("administrator");
    _image = row.getString("image");
    // The JDBC Timestamp is kept as a java.util.Date, of which it is a subclass.
    _modifyDate = row.getTimestamp("modify_date");
    // getObject with Boolean.class keeps SQL NULL as null, unlike getBoolean. This is what makes
    // the terms flag three-valued.
    _termsAccepted = row.getObject("terms_accepted", Boolean.class);
  }

  @Nonnull
  public PersonId getId() {
    return _id;
  }

  @Nonnull
  public TenantId getTenantId() {
    return _tenantId;
  }

  @Nonnull
  public String getEmail() {
    return _email;
  }

  @CheckForNull
  public String getPasswordHash() {
    return _passwordHash;
  }

  @Nonnull
  public String getFullName() {
    // Joining first and then trimming drops the separating space when one part is empty: "Jo" and
    // "" give "Jo", and "" and "Lee" give "Lee".
    return (_firstName + " " + _lastName).trim();
  }

  @Nonnull
  public String getLanguageId() {
    return _languageId;
  }

  @Nonnull
  public Status getStatus() {
    return _status;
  }

  public boolean isActive() {
    return _status == Status.ACTIVE;
  }

  public boolean isBlocked() {
    return _status == Status.BLOCKED;
  }

  public boolean isDeleted() {
    return _status == Status.DELETED;
  }

  public boolean isAdministrator() {
    return _administrator;
  }

  @CheckForNull
  public String getImage() {
    return _image;
  }

  @Nonnull
  public Date getModifyDate() {
    return _modifyDate;
  }

  /** TRUE once the person accepted the terms of use; null or FALSE before. */
  @CheckForNull
  public Boolean getTermsAccepted() {
    return _termsAccepted;
  }
}
