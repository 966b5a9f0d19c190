/*
 * Suggestion entry for a drive document or folder. It carries the document id, its display name,
 * whether it is a file or a folder, and the id of the item it lies in, so a suggestion can be
 * shown and opened without loading the full result badge.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.container.shared.model.ItemId;
import de.braretix.onx.drive.shared.model.DriveDocumentId;

import javax.annotation.CheckForNull;

/**
 * A suggestion of the search: a drive document or folder, with the item it lies in.
 */
public class DriveDocumentSuggest extends SuggestModel<DriveDocumentId, DriveDocumentSuggest> {

  private static final long serialVersionUID = 1L;

  private DriveDocumentId _id;
  private String _name;
  /**
   * Uses the badge's FOLDER/FILE enum, so suggestions and results share one type.
   */
  private DriveDocumentSearchResultBadgeModel.DocumentType _documentType;
  /**
   * Only the parent's id, not the ParentItemInfo with a name that the badge carries; null when not
   * given.
   */
  private ItemId _parentId;

  /** For GWT serialization. */
  DriveDocumentSuggest() {
  }

  public DriveDocumentSuggest(final DriveDocumentId id, final String name,
      final DriveDocumentSearchResultBadgeModel.DocumentType documentType, @CheckForNull final ItemId parentId) {
    _id = id;
    _name = name;
    _documentType = documentType;
    _parentId = parentId;
  }

  @Override
  public DriveDocumentId getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  public DriveDocumentSearchResultBadgeModel.DocumentType getDocumentType() {
    return _documentType;
  }

  @CheckForNull
  public ItemId getParentId() {
    return _parentId;
  }
}
