/*
 * A single shared instance forwards reads and updates of e-mail notification settings to the
 * person settings controller of the global ClientFactoryImpl. The caller's callback is passed
 * through unchanged, so the answer arrives there directly.
 */
package de.braretix.onx.person.presentation.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.shared.model.EmailNotificationSettingsBean;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The persons' settings for code that has no client factory at hand, through the account settings'
 * service ({@code /rpc/personSettings}).
 */
@ParametersAreNonnullByDefault
public final class PersonMediator {

  private static final PersonMediator INSTANCE = new PersonMediator();

  private PersonMediator() {
  }

  @Nonnull
  public static PersonMediator getInstance() {
    return INSTANCE;
  }

  public void getEmailNotificationSettings(final PersonId personId,
      final AsyncCallback<EmailNotificationSettingsBean> callback) {
    // The controller is fetched from the factory on every call rather than stored, so the mediator
    // holds no state beyond its single instance.
    ClientFactoryImpl.INSTANCE.personSettingsController().getEmailNotificationSettings(personId, callback);
  }

  public void updateEmailNotificationSettings(final EmailNotificationSettingsBean settings,
      final AsyncCallback<Void> callback) {
    ClientFactoryImpl.INSTANCE.personSettingsController().updateEmailNotificationSettings(settings, callback);
  }
}
