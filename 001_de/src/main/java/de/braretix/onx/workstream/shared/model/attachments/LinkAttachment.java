package de.braretix.onx.workstream.shared.model.attachments;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;

import de.braretix.onx.common.shared.i18n.LocalizedMessages;

import javax.annotation.CheckForNull;

/**
 * An attachment that links somewhere: its URL and title (the URL when it has none).
 */
public abstract class LinkAttachment extends Attachment {

  private static final long serialVersionUID = 1L;

  private String _url;
  private String _title;

  /** For GWT serialization. */
  LinkAttachment() {
  }

  protected LinkAttachment(final String url, @CheckForNull final String title) {
    _url = url;
    _title = title;
  }

  public SafeUri getUrl() {
    // The raw URL is wrapped as a SafeUri for use in markup.
    return UriUtils.fromString(_url);
  }

  protected String getUrlString() {
    return _url;
  }

  @SuppressWarnings("unused")
  public String getTitle(final LocalizedMessages messages) {
    // A null or empty title falls back to the URL, so a link always has visible text.
    return _title == null || _title.isEmpty() ? _url : _title;
  }
}
