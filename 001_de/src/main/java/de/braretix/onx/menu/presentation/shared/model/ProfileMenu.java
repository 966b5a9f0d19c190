package de.braretix.onx.menu.presentation.shared.model;

import java.io.Serializable;

/**
 * The entries of the menu of the user's profile.
 */
public class ProfileMenu implements Serializable {

  /**
   * Part of the Java serialized form; change it on incompatible changes.
   */
  private static final long serialVersionUID = 1L;
}
