/*
 * A mailto link attachment. The URL and the optional title are kept by LinkAttachment, and accept
 * passes it to the visitor's mailto overload.
 */
package de.braretix.onx.workstream.shared.model.attachments;

import javax.annotation.CheckForNull;

/**
 * An attachment: a mailto link.
 */
public class MailToLinkAttachment extends LinkAttachment {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  MailToLinkAttachment() {
  }

  public MailToLinkAttachment(final String url, @CheckForNull final String title) {
    super(url, title);
  }

  @Override
  public <R> R accept(final AttachmentVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
