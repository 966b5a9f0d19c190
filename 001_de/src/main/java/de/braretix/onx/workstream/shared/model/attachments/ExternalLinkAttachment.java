package de.braretix.onx.workstream.shared.model.attachments;

import javax.annotation.CheckForNull;

/**
 * An attachment: a link to a page outside.
 */
public class ExternalLinkAttachment extends LinkAttachment {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  ExternalLinkAttachment() {
  }

  /**
   * The title may be null or empty. LinkAttachment then shows the URL as the title.
   */
  public ExternalLinkAttachment(final String url, @CheckForNull final String title) {
    super(url, title);
  }

  @Override
  public <R> R accept(final AttachmentVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
