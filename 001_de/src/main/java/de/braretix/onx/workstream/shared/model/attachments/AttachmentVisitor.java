/*
 * Double dispatch over the seven concrete attachment classes: each accept calls the overload for
 * its own type. A new attachment kind needs a method here.
 */
package de.braretix.onx.workstream.shared.model.attachments;

/**
 * Visits the kinds of attachments.
 */
public interface AttachmentVisitor<R> {

  R visit(ImageAttachment attachment);

  R visit(InternalLinkAttachment attachment);

  R visit(ExternalLinkAttachment attachment);

  R visit(VideoLinkAttachment attachment);

  R visit(MailToLinkAttachment attachment);

  R visit(DriveDocumentAttachment attachment);

  R visit(PollAttachment attachment);
}
