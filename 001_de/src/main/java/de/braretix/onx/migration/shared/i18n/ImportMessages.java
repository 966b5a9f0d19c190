package de.braretix.onx.migration.shared.i18n;

/**
 * The texts of the imports (GWT Messages style; I18nService serves them on the server).
 */
public interface ImportMessages {

  String personImportServiceNotConfigured();

  String personImportServiceNotEnabled();

  String importResultMailSubject();

  /**
   * These are the three counts of an ImportResult, in the same order.
   */
  String importResultMailText(int created, int updated, int removed);
}
