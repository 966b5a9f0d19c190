/*
 * Client-side calls for a person's mail notifications, mail address and password, each answered
 * through its callback.
 */
package de.braretix.onx.person.presentation.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.shared.model.EmailNotificationSettingsBean;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Async counterpart of PersonSettingsController; GWT requires the same methods with a trailing
 * callback.
 */
@ParametersAreNonnullByDefault
public interface PersonSettingsControllerAsync {

  void getEmailNotificationSettings(PersonId personId, AsyncCallback<EmailNotificationSettingsBean> callback);

  /**
   * The bean carries the person's id, so no separate id is passed.
   */
  void updateEmailNotificationSettings(EmailNotificationSettingsBean settings, AsyncCallback<Void> callback);

  /**
   * Success means the confirmation mail was requested; the address is not changed yet.
   */
  void requestNewMail(PersonId personId, String newMail, AsyncCallback<Void> callback);

  /**
   * The callback gets no value on success.
   */
  void changePassword(PersonId personId, String currentPassword, String newPassword, AsyncCallback<Void> callback);
}
