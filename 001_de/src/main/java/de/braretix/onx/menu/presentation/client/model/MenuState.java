package de.braretix.onx.menu.presentation.client.model;

/**
 * How the left menu shows: open beside the content, collapsed to its edge, or collapsed and slid
 * out over the content as a drawer.
 */
public enum MenuState {
  OPEN,
  COLLAPSED,
  /**
   * The drawer widget opens DRAWER from COLLAPSED and goes back to COLLAPSED from it.
   */
  DRAWER
}
