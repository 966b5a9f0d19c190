package de.braretix.onx.menu.presentation.shared.model;

import java.io.Serializable;

/**
 * Which workstream entries of the page menu the user has read.
 */
public class FrontendWorkstreamReadEntries implements Serializable {

  /**
   * Part of the Java serialized form; change it on incompatible changes.
   */
  private static final long serialVersionUID = 1L;
}
