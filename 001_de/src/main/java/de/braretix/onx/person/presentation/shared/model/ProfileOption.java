package de.braretix.onx.person.presentation.shared.model;

import com.google.common.collect.ImmutableSet;

/**
 * The options of a profile; {@link #ALL} is the order in which they are offered.
 */
public enum ProfileOption {
  ADD_CONTACT,
  REMOVE_INVITATION,
  ACCEPT_INVITATION,
  DECLINE_INVITATION,
  REMOVE_CONTACT,
  ADMIN_DELETE_WITHOUT_PASSWORD,
  ADMIN_BLOCK_PROFILE,
  EDIT_ACCOUNT_SETTINGS,
  START_CHAT,
  ADMIN_ACTIVATE_PROFILE;

  /**
   * values() keeps declaration order and ImmutableSet keeps insertion order, so reordering the
   * constants reorders the offered options.
   */
  public static final ImmutableSet<ProfileOption> ALL = ImmutableSet.copyOf(values());
}
