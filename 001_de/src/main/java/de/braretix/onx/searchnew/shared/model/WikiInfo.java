/*
 * Carries a wiki's id and name to the client, for display beside the chapter or article it belongs
 * to.
 */
package de.braretix.onx.searchnew.shared.model;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import java.io.Serializable;

/**
 * The wiki that a chapter or article belongs to.
 */
public class WikiInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private String _wikiId;
  private String _wikiName;

  /** For GWT serialization. */
  WikiInfo() {
  }

  public WikiInfo(final String wikiId, final String wikiName) {
    _wikiId = wikiId;
    _wikiName = wikiName;
  }

  public String getWikiId() {
    return _wikiId;
  }

  /**
   * Escapes the stored name into SafeHtml on each call, so a name holding markup such as <b> is
   * shown as text rather than rendered.
   */
  public SafeHtml getWikiName() {
    return SafeHtmlUtils.fromString(_wikiName);
  }
}
