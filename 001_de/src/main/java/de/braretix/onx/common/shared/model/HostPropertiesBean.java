package de.braretix.onx.common.shared.model;

import com.google.common.collect.ImmutableSet;

import de.braretix.onx.container.shared.model.EntityType;

import java.io.Serializable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * The switches of the host that the client follows.
 */
public class HostPropertiesBean implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean _chatOpticonEnabled;
  private boolean _passwordResetEnabled;
  private boolean _activationViaOptInEnabled;

  /** For GWT serialization. */
  protected HostPropertiesBean() {
  }

  public HostPropertiesBean(final boolean chatOpticonEnabled, final boolean passwordResetEnabled,
      final boolean activationViaOptInEnabled) {
    _chatOpticonEnabled = chatOpticonEnabled;
    _passwordResetEnabled = passwordResetEnabled;
    _activationViaOptInEnabled = activationViaOptInEnabled;
  }

  /** Whether chats open in the Opticon chat instead of the chat app. */
  public boolean isChatOpticonEnabled() {
    return _chatOpticonEnabled;
  }

  /** Whether users may ask for a new password (the page /requestNewPassword). */
  public boolean isPasswordResetEnabled() {
    return _passwordResetEnabled;
  }

  /** Whether accounts are activated by a mail link that users may ask for again (/requestActivation). */
  public boolean isActivationViaOptInEnabled() {
    return _activationViaOptInEnabled;
  }

  /**
   * The person fields (such as "person.email", or "person.*" for all) that the account settings
   * hide; no setting of this web app hides one.
   */
  @Nonnull
  public ImmutableSet<String> getHiddenPersonFields() {
    return ImmutableSet.of();
  }

  /**
   * Whether the host has a chat; this web app always has one (whether a person may use it is
   * their right, USER_MAY_CHAT).
   */
  public boolean isChatEnabled() {
    return true;
  }

  /**
   * Whether the left menu shows the calendar icon of {@link #getHeaderCalendarEntityType()}; no
   * setting of this web app switches it on.
   */
  public boolean isHeaderCalendarIconEnabled() {
    return false;
  }

  /** The entity type whose calendar the left menu's calendar icon opens; none in this web app. */
  @CheckForNull
  public EntityType getHeaderCalendarEntityType() {
    return null;
  }
}
