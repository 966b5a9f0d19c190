package de.braretix.gwt.i18n.dynamic.client;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The texts of the page's locale that the page loaded ({@code window.jucoNgI18n}, by key
 * "&lt;interface&gt;.&lt;method&gt;"); the client's text interfaces read them through the
 * implementations that {@code DynamicI18nGenerator} writes.
 */
@ParametersAreNonnullByDefault
public final class DynamicTexts {

  private DynamicTexts() {
  }

  /**
   * The text of the key with {0}, {1}, … replaced by the arguments; the key itself when the page
   * has no such text.
   */
  @Nonnull
  public static String text(final String key, final Object... args) {
    String text = lookUp(LocaleInfo.getCurrentLocaleName(), key);
    if (text == null) {
      // A missing text falls back to the key, e.g. "LoginConstants.register", instead of failing.
      text = key;
    }
    for (int i = 0; i < args.length; i++) {
      // Every occurrence of each placeholder is replaced, e.g. "Hi {0}" with "x" gives "Hi x"; a
      // null argument becomes "null".
      text = text.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return text;
  }

  /**
   * Only string entries count; a missing table, locale or non-string entry gives null.
   */
  private static native String lookUp(String locale, String key) /*-{
    var texts = $wnd.jucoNgI18n && $wnd.jucoNgI18n[locale];
    return texts && typeof texts[key] === 'string' ? texts[key] : null;
  }-*/;
}
