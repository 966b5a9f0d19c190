package de.braretix.web.design;

/**
 * Rebuilds the cached styles of the themes.
 */
public interface ThemeCacheInitializer {

  /**
   * Rebuilds the cached styles of all themes in one call.
   */
  void initThemeCache();
}
