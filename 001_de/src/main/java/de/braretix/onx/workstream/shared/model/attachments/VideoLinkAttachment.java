package de.braretix.onx.workstream.shared.model.attachments;

/**
 * An attachment: a link to a video.
 */
public class VideoLinkAttachment extends Attachment {

  private static final long serialVersionUID = 1L;

  /**
   * Has no fields. Only its kind reaches a visitor.
   */
  public VideoLinkAttachment() {
  }

  @Override
  public <R> R accept(final AttachmentVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
