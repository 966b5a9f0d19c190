/*
 * Carries an import's three counts from the server to the GWT client. Nothing changes them after
 * construction, since there are no setters. The package-private no-argument constructor lets GWT
 * serialization create an instance and fill the fields.
 */
package de.braretix.onx.migration.shared.model;

import java.io.Serializable;

/**
 * How many things an import created, updated and removed.
 */
public class ImportResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private int _created;
  private int _updated;
  private int _removed;

  /** For GWT serialization. */
  ImportResult() {
  }

  public ImportResult(final int created, final int updated, final int removed) {
    _created = created;
    _updated = updated;
    _removed = removed;
  }

  public int getCreated() {
    return _created;
  }

  public int getUpdated() {
    return _updated;
  }

  public int getRemoved() {
    return _removed;
  }
}
