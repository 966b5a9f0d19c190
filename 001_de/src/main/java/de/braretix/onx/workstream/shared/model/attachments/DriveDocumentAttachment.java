/*
 * An attachment holding an optional drive document id and a name kept as plain text. accept
 * dispatches to the visitor's drive document overload.
 */
package de.braretix.onx.workstream.shared.model.attachments;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import de.braretix.onx.drive.shared.model.DriveDocumentId;

import javax.annotation.CheckForNull;

/**
 * An attachment: a document of the drive.
 */
public class DriveDocumentAttachment extends Attachment {

  private static final long serialVersionUID = 1L;

  /**
   * May be null, as the constructor and getter annotations allow.
   */
  private DriveDocumentId _id;
  private String _name;

  /** For GWT serialization. */
  DriveDocumentAttachment() {
  }

  public DriveDocumentAttachment(@CheckForNull final DriveDocumentId id, final String name) {
    _id = id;
    _name = name;
  }

  @CheckForNull
  public DriveDocumentId getId() {
    return _id;
  }

  public SafeHtml getName() {
    // Escapes the stored text on each call, so markup in a name is shown as text.
    return SafeHtmlUtils.fromString(_name);
  }

  @Override
  public <R> R accept(final AttachmentVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
