/*
 * Mutable counters that an import bumps while it runs: created and updated grow by one per call,
 * removals are added in bulk. toImportResult copies the current values into the serializable
 * ImportResult.
 */
package de.braretix.onx.migration.business.model;

import javax.annotation.Nonnull;

import de.braretix.onx.migration.shared.model.ImportResult;

/**
 * Counts what an import did while it runs.
 */
public class ImportStatistics {

  private int _created;
  private int _updated;
  private int _removed;

  public void created() {
    _created++;
  }

  public void updated() {
    _updated++;
  }

  public void removed(final int count) {
    _removed += count;
  }

  @Nonnull
  public ImportResult toImportResult() {
    return new ImportResult(_created, _updated, _removed);
  }
}
