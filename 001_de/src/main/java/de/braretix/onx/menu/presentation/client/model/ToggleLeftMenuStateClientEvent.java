package de.braretix.onx.menu.presentation.client.model;

import de.braretix.onx.common.presentation.client.events.ClientEvent;

/**
 * The left menu or its drawer was opened or collapsed.
 */
public enum ToggleLeftMenuStateClientEvent implements ClientEvent {
  OPEN_MENU,
  COLLAPSE_MENU,
  OPEN_DRAWER,
  COLLAPSE_DRAWER
}
