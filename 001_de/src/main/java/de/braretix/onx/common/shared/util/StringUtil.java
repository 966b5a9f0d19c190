package de.braretix.onx.common.shared.util;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks and HTML of strings.
 */
public final class StringUtil {

  /** Long words break after this many characters. */
  private static final int WORD_BREAK_LENGTH = 20;

  private StringUtil() {
  }

  /** @return whether the string is null or empty */
  public static boolean isEmpty(@Nullable final String text) {
    return text == null || text.isEmpty();
  }

  /** @return the text escaped, with a break opportunity in every long word */
  @Nonnull
  public static SafeHtml breakWord(@Nullable final String text) {
    final SafeHtmlBuilder html = new SafeHtmlBuilder();
    int wordLength = 0;
    // Null is treated as empty and yields empty HTML.
    final String value = text == null ? "" : text;
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      // The character is appended escaped, so only the break tags go in as raw HTML.
      html.append(c);
      wordLength = Character.isWhitespace(c) ? 0 : wordLength + 1;
      // Counts non-whitespace characters in a row and restarts after each break. A 45-character
      // word gets breaks after characters 20 and 40.
      if (wordLength == WORD_BREAK_LENGTH) {
        html.appendHtmlConstant("<wbr>");
        wordLength = 0;
      }
    }
    return html.toSafeHtml();
  }
}
