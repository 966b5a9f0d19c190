package de.braretix.onx.chat.model;

/**
 * Which attachments of a chat to list, by content type.
 */
public enum AttachmentFilter {
  IMAGES,
  VIDEOS,
  /** Images and videos. */
  MEDIA,
  /** Everything but images and videos. */
  DOCUMENTS,
  /**
   * Every attachment, whatever its content type.
   */
  ALL
}
