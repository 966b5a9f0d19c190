/*
 * Immutable value describing one chat file as the drive stores it. ChatAttachmentRepository builds
 * it after the upload, and AttachmentChatMessage carries it.
 */
package de.braretix.onx.chat.model;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A file of a chat, stored as a drive document; images have their size.
 */
@ParametersAreNonnullByDefault
public class ChatAttachment {

  /**
   * As ChatAttachmentRepository creates it, the document id and the version id are the same
   * string.
   */
  private final String _documentId;
  private final String _documentVersionId;
  private final String _filename;
  /**
   * Number of bytes of the uploaded content, for example 2048 for a 2 KiB file.
   */
  private final long _size;
  private final String _contentType;
  /**
   * The repository sets width and height together: both for images ImageIO could read, both null
   * otherwise. The constructor itself checks neither.
   */
  @Nullable
  private final Integer _imageWidth;
  @Nullable
  private final Integer _imageHeight;

  public ChatAttachment(final String documentId, final String documentVersionId, final String filename,
      final long size, final String contentType, @Nullable final Integer imageWidth,
      @Nullable final Integer imageHeight) {
    _documentId = documentId;
    _documentVersionId = documentVersionId;
    _filename = filename;
    _size = size;
    _contentType = contentType;
    _imageWidth = imageWidth;
    _imageHeight = imageHeight;
  }

  @Nonnull
  public String getDocumentId() {
    return _documentId;
  }

  @Nonnull
  public String getDocumentVersionId() {
    return _documentVersionId;
  }

  @Nonnull
  public String getFilename() {
    return _filename;
  }

  public long getSize() {
    return _size;
  }

  @Nonnull
  public String getContentType() {
    return _contentType;
  }

  @CheckForNull
  public Integer getImageWidth() {
    return _imageWidth;
  }

  @CheckForNull
  public Integer getImageHeight() {
    return _imageHeight;
  }
}
