package de.braretix.onx.design.business;

import de.braretix.onx.design.shared.model.ThemeId;

/**
 * Told when a theme was changed.
 */
public interface ThemeUpdateListener {

  /**
   * isDefault arrives unchanged from ThemeUpdateSource.fireThemeUpdated.
   */
  void onThemeUpdated(ThemeId themeId, boolean isDefault);
}
