/*
 * Names the CSS group of one theme as a WebResource. Two instances are equal when their theme ids
 * are equal, so they can serve as map keys or set members.
 */
package de.braretix.onx.design.shared.model;

import javax.annotation.Nonnull;

/**
 * The CSS group of one theme.
 */
public final class ThemeWebResource implements WebResource {

  private final ThemeId _themeId;

  private ThemeWebResource(final ThemeId themeId) {
    _themeId = themeId;
  }

  @Nonnull
  public static ThemeWebResource of(@Nonnull final ThemeId themeId) {
    return new ThemeWebResource(themeId);
  }

  @Override
  public String getGroupName() {
    // One group per theme, named "theme-" followed by the id's string form.
    return "theme-" + _themeId.asString();
  }

  @Override
  public WebResourceType getType() {
    return WebResourceType.CSS;
  }

  @Override
  public boolean equals(final Object o) {
    // equals and hashCode both rest only on the theme id, which keeps them consistent.
    return o instanceof ThemeWebResource && ((ThemeWebResource) o)._themeId.equals(_themeId);
  }

  @Override
  public int hashCode() {
    return _themeId.hashCode();
  }
}
