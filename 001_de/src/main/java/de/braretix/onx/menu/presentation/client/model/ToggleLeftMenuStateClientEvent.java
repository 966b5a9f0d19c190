package de.braretix.onx.menu.presentation.client.model;

import de.braretix.onx.common.presentation.client.events.ClientEvent;

import javax.annotation.Nonnull;

/**
 * The left menu or its drawer was opened or collapsed.
 */
public enum ToggleLeftMenuStateClientEvent implements ClientEvent {
  OPEN_MENU(MenuState.OPEN),
  /**
   * Has the same target as COLLAPSE_DRAWER; stateAfter tells them apart, because COLLAPSE_DRAWER
   * only takes effect from DRAWER.
   */
  COLLAPSE_MENU(MenuState.COLLAPSED),
  OPEN_DRAWER(MenuState.DRAWER),
  /** Back from the drawer to the collapsed menu. */
  COLLAPSE_DRAWER(MenuState.COLLAPSED);

  private final MenuState _targetState;

  ToggleLeftMenuStateClientEvent(final MenuState targetState) {
    _targetState = targetState;
  }

  /** The state the menu is in after the event. */
  @Nonnull
  public MenuState getTargetState() {
    return _targetState;
  }
}
