package de.braretix.onx.person.presentation.shared;

import com.ellebex.toro.common.shared.model.ServiceException;
import com.google.gwt.user.client.rpc.RemoteService;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.shared.model.EmailNotificationSettingsBean;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.gwtwidgets.server.spring.GWTRequestMapping;

/**
 * The account settings of a person: mail notifications, mail address and password. Each call is
 * refused unless the caller may modify that person's account settings.
 */
@GWTRequestMapping("/personSettings")
@ParametersAreNonnullByDefault
public interface PersonSettingsController extends RemoteService {

  /** Kept equal to the GWTRequestMapping value above. */
  String URL = "/personSettings";

  /**
   * Never returns null; the person is given by id, unlike the update, which reads it from the
   * bean.
   */
  @Nonnull
  EmailNotificationSettingsBean getEmailNotificationSettings(PersonId personId) throws ServiceException;

  /**
   * The person whose settings are saved is settings.getPersonId(); the bean built from the view
   * always marks the section visible.
   */
  void updateEmailNotificationSettings(EmailNotificationSettingsBean settings) throws ServiceException;

  /**
   * Sends a confirmation link to the new mail address; the address becomes the person's when the
   * link is followed (/newMail/{code}).
   */
  void requestNewMail(PersonId personId, String newMail) throws ServiceException;

  /** Sets a new password; the current one must be given when callers change their own. */
  void changePassword(PersonId personId, String currentPassword, String newPassword) throws ServiceException;
}
