package de.braretix.onx.person.shared.model;

import de.braretix.onx.common.shared.model.PersonId;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The e-mail notification settings of a person, as the account settings load and save them.
 */
@ParametersAreNonnullByDefault
public class EmailNotificationSettingsBean implements EmailNotificationSettings, Serializable {

  /**
   * Fields are not final, since GWT serialization fills them in after the protected no-argument
   * constructor.
   */
  private static final long serialVersionUID = 1L;

  private PersonId _personId;
  private boolean _emailNotificationsVisible;
  private boolean _emailNotificationConcernMe;
  private boolean _chatEmailNotificationEnabled;

  /** For GWT serialization. */
  protected EmailNotificationSettingsBean() {
  }

  /**
   * emailNotificationsVisible can be false only through this constructor; the other always passes
   * true.
   */
  public EmailNotificationSettingsBean(final PersonId personId, final boolean emailNotificationsVisible,
      final boolean emailNotificationConcernMe, final boolean chatEmailNotificationEnabled) {
    _personId = personId;
    _emailNotificationsVisible = emailNotificationsVisible;
    _emailNotificationConcernMe = emailNotificationConcernMe;
    _chatEmailNotificationEnabled = chatEmailNotificationEnabled;
  }

  /** The settings the person chose in the view, to be saved. */
  public EmailNotificationSettingsBean(final PersonId personId, final EmailNotificationSettings settings) {
    // The view's choices are saved with the section marked visible, whatever the loaded bean said.
    this(personId, true, settings.isEmailNotificationConcernMe(), settings.isChatEmailNotificationEnabled());
  }

  @Nonnull
  public PersonId getPersonId() {
    return _personId;
  }

  /** Whether the person can get e-mail notifications at all. */
  public boolean isEmailNotificationsVisible() {
    return _emailNotificationsVisible;
  }

  @Override
  public boolean isEmailNotificationConcernMe() {
    return _emailNotificationConcernMe;
  }

  @Override
  public boolean isChatEmailNotificationEnabled() {
    return _chatEmailNotificationEnabled;
  }
}
