package de.braretix.gwt.i18n.dynamic.client;

import com.google.gwt.dom.client.Document;

import javax.annotation.Nonnull;

/**
 * The locale of the page, which the server chose (its {@code lang}); the texts of that locale are
 * the page's {@code window.jucoNgI18n}.
 */
public final class LocaleInfo {

  private LocaleInfo() {
  }

  @Nonnull
  public static String getCurrentLocaleName() {
    // The attribute is read on every call, so a change of lang takes effect at once.
    return Document.get().getDocumentElement().getAttribute("lang");
  }
}
