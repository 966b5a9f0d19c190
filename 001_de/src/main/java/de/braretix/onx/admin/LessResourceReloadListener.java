package de.braretix.onx.admin;

/**
 * Told when the override LESS was reloaded, so built styles must be built again.
 */
public interface LessResourceReloadListener {

  /**
   * Called on the thread that calls fireReloaded.
   */
  void clearCachedResources();
}
