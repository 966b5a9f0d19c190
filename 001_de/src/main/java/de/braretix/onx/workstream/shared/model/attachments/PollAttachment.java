/*
 * A poll attachment with no fields; accept passes it to the visitor's poll overload.
 */
package de.braretix.onx.workstream.shared.model.attachments;

/**
 * An attachment: a poll.
 */
public class PollAttachment extends Attachment {

  private static final long serialVersionUID = 1L;

  public PollAttachment() {
  }

  @Override
  public <R> R accept(final AttachmentVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
