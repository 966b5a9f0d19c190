package de.braretix.onx.workstream.shared.model.attachments;

import javax.annotation.CheckForNull;

/**
 * An attachment: a link into the web app (a history token, "#" and all before it cleaned off).
 */
public class InternalLinkAttachment extends LinkAttachment {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  InternalLinkAttachment() {
  }

  public InternalLinkAttachment(final String url, @CheckForNull final String title) {
    super(url, title);
  }

  /** @return the link's history token */
  public String getUrlCleaned() {
    final String url = getUrlString();
    // For example, "app/html#wiki/5" gives "wiki/5". A URL without '#' is returned whole.
    final int hash = url.indexOf('#');
    return hash < 0 ? url : url.substring(hash + 1);
  }

  @Override
  public <R> R accept(final AttachmentVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
