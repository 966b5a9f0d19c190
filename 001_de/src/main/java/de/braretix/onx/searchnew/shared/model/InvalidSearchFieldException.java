package de.braretix.onx.searchnew.shared.model;

import javax.annotation.CheckForNull;

/**
 * The query names a field ("field:value") that the index does not know.
 */
public class InvalidSearchFieldException extends Exception {

  private static final long serialVersionUID = 1L;

  private String _fieldname;

  /** For GWT serialization. */
  InvalidSearchFieldException() {
  }

  public InvalidSearchFieldException(final String fieldname) {
    super("Unknown search field " + fieldname);
    // Kept apart from the message text so the field name can be read without parsing it.
    _fieldname = fieldname;
  }

  @CheckForNull
  public String getFieldname() {
    return _fieldname;
  }
}
