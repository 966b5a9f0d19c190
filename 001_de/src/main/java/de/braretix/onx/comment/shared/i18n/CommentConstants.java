package de.braretix.onx.comment.shared.i18n;

/**
 * Texts of the comments.
 */
public interface CommentConstants {

  /**
   * When served through I18nService, this reads the key "CommentConstants.commentLabel".
   */
  String commentLabel();
}
