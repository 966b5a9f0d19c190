/*
 * An image attachment with no fields of its own; accept passes it to the visitor's image overload.
 */
package de.braretix.onx.workstream.shared.model.attachments;

/**
 * An attachment: an image.
 */
public class ImageAttachment extends Attachment {

  private static final long serialVersionUID = 1L;

  public ImageAttachment() {
  }

  @Override
  public <R> R accept(final AttachmentVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
