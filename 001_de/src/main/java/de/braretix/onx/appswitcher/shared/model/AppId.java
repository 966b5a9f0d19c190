package de.braretix.onx.appswitcher.shared.model;

import de.braretix.onx.common.shared.model.StringId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The id of an app of the app switcher, such as "tasks".
 */
@ParametersAreNonnullByDefault
public final class AppId extends StringId {

  /**
   * GWT serialization needs a constructor without arguments, which the package-private one
   * provides.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  AppId() {
  }

  public AppId(final String id) {
    super(id);
  }
}
