package de.braretix.onx.appswitcher.shared.model;

import javax.annotation.Nonnull;

/**
 * The apps that come with the platform; the simple name is the app's id.
 */
public enum CoreApp {
  /**
   * The simple names are the app ids; ADMIN's id is hidden from non-administrators.
   */
  CONVERSATIONS("conversations"),
  SOCIAL("social"),
  NEWS("news"),
  TASKS("tasks"),
  PEOPLE("people"),
  SNOWBALL("snowball"),
  WIKI("wiki"),
  ADMIN("admin");

  private final String _simpleName;

  CoreApp(final String simpleName) {
    _simpleName = simpleName;
  }

  @Nonnull
  public String getSimpleName() {
    return _simpleName;
  }

  @Nonnull
  public AppId getAppId() {
    // A new AppId on each call, so compare ids with equals, not ==.
    return new AppId(_simpleName);
  }
}
