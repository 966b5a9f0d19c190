package de.braretix.onx.menu.presentation.shared.model;

import java.io.Serializable;

/**
 * A link of the page menu, as the server defines it for the client.
 */
public class FrontendMenuLinkDefinition implements Serializable {

  /**
   * Part of the Java serialized form; change it on incompatible changes.
   */
  private static final long serialVersionUID = 1L;
}
