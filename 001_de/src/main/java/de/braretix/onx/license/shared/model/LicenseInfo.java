package de.braretix.onx.license.shared.model;

import java.io.Serializable;

/**
 * The licence this installation has, as the admin pages show it.
 */
public class LicenseInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Not final, so that GWT serialization can set it after the no-argument constructor.
   */
  private boolean _licensed;

  /** For GWT serialization. */
  LicenseInfo() {
  }

  public LicenseInfo(final boolean licensed) {
    _licensed = licensed;
  }

  /** False when no licence is installed. */
  public boolean isLicensed() {
    return _licensed;
  }
}
