package de.braretix.onx.workstream.shared.model;

import java.io.Serializable;

/**
 * What the client knows of the workstream entries the user has read.
 */
public class WorkstreamReadClientModel implements Serializable {

  /**
   * The serialized form's version. Change it when the form changes incompatibly.
   */
  private static final long serialVersionUID = 1L;
}
