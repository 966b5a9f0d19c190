package de.braretix.onx.searchnew.shared.model;

import java.io.Serializable;

/**
 * A drive document found by the search. So far only its kind of document.
 */
public class DriveDocumentSearchResultBadgeModel implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Whether a drive document is a folder or a file.
   */
  public enum DocumentType {
    FOLDER,
    FILE
  }

  /** For GWT serialization. */
  protected DriveDocumentSearchResultBadgeModel() {
  }
}
