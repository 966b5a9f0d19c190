package de.braretix.onx.person.presentation.shared;

import com.ellebex.toro.common.shared.model.ServiceException;
import com.google.gwt.user.client.rpc.RemoteService;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.shared.model.PersonDetailsModel;
import de.braretix.onx.person.shared.model.settings.ProfileSettings;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.gwtwidgets.server.spring.GWTRequestMapping;

/**
 * The persons' service of the client ({@code /rpc/person}); every call checks the caller's right.
 */
@GWTRequestMapping("/person")
@ParametersAreNonnullByDefault
public interface PersonController extends RemoteService {

  /** Kept equal to the GWTRequestMapping value above. */
  String URL = "/person";

  // the account settings

  /**
   * What the person's account settings offer the caller; refused unless the caller may modify
   * that person's account settings.
   */
  @Nonnull
  ProfileSettings getProfileSettings(PersonId personId) throws ServiceException;

  /**
   * Deletes the person. With a password, callers delete their own account (PERSON_DELETE) and
   * the password must be theirs; with an empty one, an administrator deletes another person
   * (ADMIN_PERSON_DELETE_WITHOUT_PASSWORD).
   */
  void deletePerson(PersonId personId, String password) throws ServiceException;

  // the profile and its options

  /** The person as their profile shows them to the caller, with what the caller may do. */
  @Nonnull
  PersonDetailsModel getPersonDetailsModelById(PersonId personId) throws ServiceException;

  /** Activates or deactivates the person's account (PERSON_ACTIVATE). */
  void setActivated(PersonId personId, boolean activated) throws ServiceException;

  /** Blocks or unblocks the person's account (PERSON_BLOCK). */
  void setBlocked(PersonId personId, boolean blocked) throws ServiceException;
}
