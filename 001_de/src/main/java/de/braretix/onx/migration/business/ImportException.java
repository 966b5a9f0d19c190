package de.braretix.onx.migration.business;

/**
 * An import failed, for example because its source could not be read.
 */
public class ImportException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ImportException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
