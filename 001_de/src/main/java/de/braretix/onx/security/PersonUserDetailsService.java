package de.braretix.onx.security;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.model.DBPerson;

/**
 * Signs persons in by their mail address and BCrypt password hash; the authentication's name is
 * the person id, which the remember-me cookie signs in by. A blocked account is locked, one not activated yet disabled.
 */
@Service
@ParametersAreNonnullByDefault
public class PersonUserDetailsService implements UserDetailsService {

  private final PersonService _personService;

  @Autowired
  public PersonUserDetailsService(final PersonService personService) {
    _personService = personService;
  }

  @Override
  public UserDetails loadUserByUsername(final String username) {
    // A name of digits only is read as a person id, as in the remember-me cookie; any other name
    // is read as a mail address. "123" looks up person 123. A digit string too long for a long
    // makes parseLong throw NumberFormatException, not UsernameNotFoundException.
    final DBPerson person = username.matches("\\d+")
        ? _personService.getPersonById(new PersonId(Long.parseLong(username)))
        : _personService.getPersonByEmail(username);
    // Deleted persons and persons without a password hash get the same answer as missing ones.
    if (person == null || person.isDeleted() || person.getPasswordHash() == null) {
      throw new UsernameNotFoundException("unknown user");
    }
    // The name is always the person id, even after a sign-in by mail, so SecurityUtils and the
    // token subject can parse it as a number. Each person gets exactly one role.
    return User.withUsername(String.valueOf(person.getId().getId()))
        .password(person.getPasswordHash())
        .accountLocked(person.isBlocked())
        .disabled(person.getStatus() == DBPerson.Status.INACTIVE)
        .authorities(person.isAdministrator() ? "ROLE_ADMIN" : "ROLE_USER")
        .build();
  }
}
