package com.ellebex.toro.client.mediator;

/**
 * Sets the title of the page a history handler shows.
 */
@FunctionalInterface
public interface PageTitleCallback {

  /**
   * The history manager adds " - " and its suffix. A title set after a newer token is shown is
   * dropped.
   */
  void setPageTitle(String title);
}
