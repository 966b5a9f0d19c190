/*
 * Holds at most one listener and passes each theme change on to it; setting a listener replaces
 * the previous one.
 */
package de.braretix.onx.design.business;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

import de.braretix.onx.design.shared.model.ThemeId;

/**
 * Tells its listener when a theme was changed.
 */
@Component
public class ThemeUpdateSource {

  /**
   * Volatile, so a listener set on one thread is seen by threads that fire updates.
   */
  @Nullable
  private volatile ThemeUpdateListener _updateListener;

  public void setUpdateListener(final ThemeUpdateListener updateListener) {
    _updateListener = updateListener;
  }

  public void fireThemeUpdated(final ThemeId themeId, final boolean isDefault) {
    // Read once into a local so a concurrent set cannot swap the listener between the null check
    // and the call; firing with no listener set does nothing.
    final ThemeUpdateListener listener = _updateListener;
    if (listener != null) {
      listener.onThemeUpdated(themeId, isDefault);
    }
  }
}
