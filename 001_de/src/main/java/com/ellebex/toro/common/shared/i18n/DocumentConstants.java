package com.ellebex.toro.common.shared.i18n;

/**
 * Texts of the drive's documents.
 */
public interface DocumentConstants {

  /**
   * Labels of a document's content and of its author.
   */
  String content();

  String author();
}
