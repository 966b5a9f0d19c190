/*
 * Profile data for the caller, extending the teaser fields with the caller's permissions: whether
 * they may chat with the person, and a fixed set of allowed actions checked by membership.
 */
package de.braretix.onx.person.shared.model;

import com.google.common.collect.ImmutableSet;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.StaticAction;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A person as their profile shows them to the caller, with what the caller may do with them.
 */
@ParametersAreNonnullByDefault
public class PersonDetailsModel extends PersonTeaserModel implements PersonMayProvider {

  private static final long serialVersionUID = 1L;

  private boolean _mayChatWith;

  /**
   * Holds what the server granted; isAllowedTo reads nothing else.
   */
  private ImmutableSet<StaticAction> _allowedActions;

  /** For GWT serialization. */
  protected PersonDetailsModel() {
  }

  public PersonDetailsModel(final PersonId id, final String fullName, final boolean active, final boolean blocked,
      final boolean invitationPending, final boolean mayChatWith, final ImmutableSet<StaticAction> allowedActions) {
    // Name, status and invitation state are stored by PersonTeaserModel.
    super(id, fullName, active, blocked, invitationPending);
    _mayChatWith = mayChatWith;
    _allowedActions = allowedActions;
  }

  @Override
  public boolean mayChatWith() {
    return _mayChatWith;
  }

  @Override
  public boolean isAllowedTo(final StaticAction action) {
    // Set membership: any action not passed in at construction counts as forbidden.
    return _allowedActions.contains(action);
  }
}
