/*
 * Declares the client's SafeHtml templates as one shared instance created by GWT deferred binding,
 * plus a function that turns SafeHtml into its string and passes null through.
 */
package de.braretix.onx.common.presentation.client.ui;

import com.google.common.base.Function;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeUri;

/**
 * The client's HTML templates.
 */
public interface JucoSafeHtmlTemplates extends SafeHtmlTemplates {

  JucoSafeHtmlTemplates INSTANCE = GWT.create(JucoSafeHtmlTemplates.class);

  Function<SafeHtml, String> SAFE_HTML_TO_STRING = html -> html == null ? null : html.asString();

  /**
   * {0} is the link text and {1} the URI.
   */
  @Template("<a href=\"{1}\">{0}</a>")
  SafeHtml inlineHyperlink(SafeHtml text, SafeUri uri);
}
