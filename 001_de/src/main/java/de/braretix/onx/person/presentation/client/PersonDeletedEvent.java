/*
 * Carries the id of a deleted person to the handlers of client events; the id is set once in the
 * constructor and cannot be changed.
 */
package de.braretix.onx.person.presentation.client;

import de.braretix.onx.common.presentation.client.events.ClientEvent;
import de.braretix.onx.common.shared.model.PersonId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A person was deleted.
 */
@ParametersAreNonnullByDefault
public class PersonDeletedEvent implements ClientEvent {

  private final PersonId _personId;

  public PersonDeletedEvent(final PersonId personId) {
    _personId = personId;
  }

  @Nonnull
  public PersonId getPersonId() {
    return _personId;
  }
}
