package de.braretix.onx.wiki.shared.i18n;

/**
 * Texts of the wiki editor.
 */
public interface WikiEditorConstants {

  /**
   * The text that names the wiki editor.
   */
  String wikiEditor();
}
