/*
 * Lists the attributes a theme can set, each flagged as an image or a colour; accept dispatches on
 * that flag to the visitor.
 */
package de.braretix.onx.design.shared.model;

/**
 * The attributes a theme sets: colours and images.
 */
public enum ThemeAttributeType {
  /**
   * The login page logo is the only image; the other six constants are colours.
   */
  NG_LOGIN_PAGE_LOGO(true),
  NG_LOGIN_PAGE_BACKGROUND_GRADIENT_START_COLOR(false),
  NG_LOGIN_PAGE_BACKGROUND_GRADIENT_END_COLOR(false),
  NG_LOGIN_BUTTON_BACKGROUND_COLOR(false),
  NG_LOGIN_BUTTON_TEXT_COLOR(false),
  NG_LOGIN_LINK_COLOR(false),
  NG_LOGIN_TEXT_COLOR(false);

  private final boolean _image;

  ThemeAttributeType(final boolean image) {
    _image = image;
  }

  public <T> T accept(final ThemeAttributeVisitor<T> visitor) {
    // E.g. NG_LOGIN_PAGE_LOGO.accept(v) calls v.visitImage(NG_LOGIN_PAGE_LOGO), while
    // NG_LOGIN_TEXT_COLOR.accept(v) calls v.visitColor.
    return _image ? visitor.visitImage(this) : visitor.visitColor(this);
  }
}
