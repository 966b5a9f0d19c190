package com.ellebex.toro.common.presentation.ui;

import com.google.common.collect.ImmutableList;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * HTML of the search's texts, whose matches the index marks with {@code <em>…</em>}.
 */
@ParametersAreNonnullByDefault
public final class HTMLUtil {

  private static final String START = "<em>";
  private static final String END = "</em>";

  private HTMLUtil() {
  }

  /** @return the text escaped, its highlight marks kept */
  @Nonnull
  public static SafeHtml highlightedHtmlEscape(@Nullable final String text) {
    // Escaping turns the marks into &lt;em&gt; and &lt;/em&gt;, and the replaces turn them back,
    // e.g. "a<b <em>c</em>" gives "a&lt;b <em>c</em>".
    return SafeHtmlUtils.fromTrustedString(htmlEscape(text == null ? "" : text)
        .replace(SafeHtmlUtils.htmlEscape(START), START).replace(SafeHtmlUtils.htmlEscape(END), END));
  }

  /** @return the text without its highlight marks */
  @Nonnull
  public static String removeHighlightTag(@Nullable final String text) {
    return text == null ? "" : text.replace(START, "").replace(END, "");
  }

  @Nonnull
  public static String htmlEscape(final String text) {
    return SafeHtmlUtils.htmlEscape(text);
  }

  /**
   * @return the origin text escaped, with the words that are highlighted in any of the highlighted
   * texts highlighted
   */
  @Nonnull
  public static SafeHtml mergeHighlighting(final String originText, final ImmutableList<String> highlightedTexts) {
    // Starts from the escaped text without any marks, so marks are added only once.
    String html = htmlEscape(removeHighlightTag(originText));
    for (String highlighted : highlightedTexts) {
      int start = highlighted.indexOf(START);
      while (start >= 0) {
        // An opening mark without a closing one ends the scan of this text.
        final int end = highlighted.indexOf(END, start);
        if (end < 0) {
          break;
        }
        // The word is escaped so it matches the escaped HTML it is looked up in.
        final String word = htmlEscape(highlighted.substring(start + START.length(), end));
        // Empty words and words already marked are skipped, so a word highlighted in several texts
        // is wrapped once; replace marks every occurrence.
        if (!word.isEmpty() && !html.contains(START + word + END)) {
          html = html.replace(word, START + word + END);
        }
        // The next search starts after the closing mark.
        start = highlighted.indexOf(START, end);
      }
    }
    return SafeHtmlUtils.fromTrustedString(html);
  }
}
