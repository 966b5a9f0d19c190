/*
 * Holds at most one reload listener and calls it on fireReloaded; a later setReloadListener
 * replaces the earlier one.
 */
package de.braretix.onx.admin;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/**
 * Tells its listener when the override LESS was reloaded.
 */
@Component
public class LessResourceReloadSource {

  @Nullable
  private volatile LessResourceReloadListener _reloadListener;

  public void setReloadListener(final LessResourceReloadListener reloadListener) {
    _reloadListener = reloadListener;
  }

  public void fireReloaded() {
    // Read once, so a concurrent set cannot land between the check and the call.
    final LessResourceReloadListener listener = _reloadListener;
    if (listener != null) {
      listener.clearCachedResources();
    }
  }
}
