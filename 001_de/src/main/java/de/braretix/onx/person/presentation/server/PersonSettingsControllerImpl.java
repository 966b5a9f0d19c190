/*
 * Reads and changes a person's account settings: the mail notification settings, a new mail
 * address and the password. Every method first runs check, which requires
 * PROFILE_MODIFY_ACCOUNT_SETTINGS on the person's profile and returns the caller's context for
 * later tests. A new address must be well formed and unused before the person service records the
 * request and the confirmation link is mailed. A password change stores only the encoder's hash.
 */
package de.braretix.onx.person.presentation.server;

import com.ellebex.toro.common.shared.model.PermissionDeniedException;
import com.ellebex.toro.common.shared.model.ServiceException;

import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.mail.business.NewMailMailService;
import de.braretix.onx.person.business.EmailNotificationSettingService;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.person.presentation.shared.PersonSettingsController;
import de.braretix.onx.person.shared.model.EmailNotificationSettingsBean;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Server side of the account settings' RPC ({@code /rpc/personSettings}): each call needs the
 * right to modify the person's account settings (the own ones, or an administrator's).
 */
@Service
@ParametersAreNonnullByDefault
public class PersonSettingsControllerImpl implements PersonSettingsController {

  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  private final EmailNotificationSettingService _emailNotificationSettingService;
  private final PersonService _personService;
  private final NewMailMailService _newMailMailService;
  private final PasswordEncoder _passwordEncoder;

  @Autowired
  public PersonSettingsControllerImpl(final SessionAuthorizationContextProvider authorizationContextProvider,
      final EmailNotificationSettingService emailNotificationSettingService, final PersonService personService,
      final NewMailMailService newMailMailService, final PasswordEncoder passwordEncoder) {
    _authorizationContextProvider = authorizationContextProvider;
    _emailNotificationSettingService = emailNotificationSettingService;
    _personService = personService;
    _newMailMailService = newMailMailService;
    _passwordEncoder = passwordEncoder;
  }

  @Override
  public EmailNotificationSettingsBean getEmailNotificationSettings(final PersonId personId) {
    check(personId);
    return _emailNotificationSettingService.getSettings(personId);
  }

  @Override
  public void updateEmailNotificationSettings(final EmailNotificationSettingsBean settings) {
    // The id inside the bean is both the one checked and the one updated, so the check covers
    // exactly the settings written.
    check(settings.getPersonId());
    _emailNotificationSettingService.updateSettings(settings.getPersonId(), settings);
  }

  @Override
  public void requestNewMail(final PersonId personId, final String newMail) {
    check(personId);
    final String mail = newMail.trim();
    // The whole address must be a run without @ or whitespace, then one @, then another such run.
    // So "a@b" passes, while "a@b@c", "a b@c" and "@b" fail.
    if (!mail.matches("[^@\\s]+@[^@\\s]+")) {
      throw new ServiceException("invalid mail address");
    }
    final DBPerson other = _personService.getPersonByEmail(mail);
    // A person found under the address blocks the request before anything is recorded.
    if (other != null) {
      throw new ServiceException("mail address taken");
    }
    final DBPerson person = _personService.getPersonByIdNotNull(personId);
    // requestNewMail runs before the mail is sent, and its result is passed with the address to
    // sendConfirmationLink.
    _newMailMailService.sendConfirmationLink(person, mail, _personService.requestNewMail(personId, mail));
  }

  @Override
  public void changePassword(final PersonId personId, final String currentPassword, final String newPassword) {
    final AuthorizationContext authCtx = check(personId);
    // An empty new password is refused before the current one is checked; a password of only
    // spaces still passes this test.
    if (newPassword.isEmpty()) {
      throw new ServiceException("empty password");
    }
    // callers changing their own password prove it with the current one
    if (personId.equals(authCtx.getUserId())) {
      // A person without a stored hash cannot be checked, so the change is refused. For another
      // person's password this block is skipped and currentPassword is ignored.
      final String passwordHash = _personService.getPersonByIdNotNull(personId).getPasswordHash();
      if (passwordHash == null || !_passwordEncoder.matches(currentPassword, passwordHash)) {
        throw new PermissionDeniedException("wrong password");
      }
    }
    // Only the encoded hash is stored, never the plain password.
    _personService.setPasswordHash(personId, _passwordEncoder.encode(newPassword));
  }

  private AuthorizationContext check(final PersonId personId) {
    final AuthorizationContext authCtx = _authorizationContextProvider.getAuthorizationContextForCurrentUser();
    // A failed check throws, so no method reads or changes anything without the right.
    authCtx.check(personId.asProfileId(), StaticAction.PROFILE_MODIFY_ACCOUNT_SETTINGS);
    return authCtx;
  }
}
