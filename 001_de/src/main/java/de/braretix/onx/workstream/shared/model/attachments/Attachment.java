package de.braretix.onx.workstream.shared.model.attachments;

import java.io.Serializable;

/**
 * An attachment of a workstream message.
 */
public abstract class Attachment implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Each subclass calls the visitor overload for its own kind, so a visitor sees the concrete
   * type.
   */
  public abstract <R> R accept(AttachmentVisitor<R> visitor);
}
