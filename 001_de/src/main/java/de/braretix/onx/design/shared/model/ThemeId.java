package de.braretix.onx.design.shared.model;

import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.shared.model.UuidId;

/**
 * The id of a theme, a UUID.
 */
@ParametersAreNonnullByDefault
public final class ThemeId extends UuidId {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  ThemeId() {
  }

  /**
   * The only public constructor; the one without arguments is kept for GWT alone.
   */
  public ThemeId(final UUID id) {
    super(id);
  }
}
