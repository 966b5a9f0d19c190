package de.braretix.onx.person.shared.model;

import de.braretix.onx.common.shared.model.action.StaticAction;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * What the caller may do with a person.
 */
@ParametersAreNonnullByDefault
public interface PersonMayProvider {

  /** Whether the caller may start a chat with the person. */
  boolean mayChatWith();

  /** Whether the caller may take the action on the person. */
  boolean isAllowedTo(StaticAction action);
}
