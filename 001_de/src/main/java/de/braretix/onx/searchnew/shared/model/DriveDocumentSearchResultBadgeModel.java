/*
 * Search result badge for a drive document or folder. On top of the superclass's id, name, modify
 * date and found-in fields, it keeps whether the hit is a file or a folder, its MIME type, the
 * item it lies in, and its publication and archive dates. Visitors go to visitDriveDocument.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.drive.shared.model.DriveDocumentId;

import java.util.Collection;
import java.util.Date;

import javax.annotation.CheckForNull;

/**
 * A drive document or folder found by the search, with the item it lies in.
 */
public class DriveDocumentSearchResultBadgeModel
    extends SearchResultBadgeModel<DriveDocumentId, DriveDocumentSearchResultBadgeModel> {

  private static final long serialVersionUID = 1L;

  /**
   * Whether a drive document is a folder or a file.
   */
  public enum DocumentType {
    /**
     * Folders as well as files can be found, and DriveDocumentSuggest reuses this enum so that
     * suggestions and results share one type.
     */
    FOLDER,
    FILE
  }

  private DocumentType _documentType;
  /**
   * May be null, for example when no MIME type was given.
   */
  private String _mimeType;
  /**
   * The entity, drive share or chat holding the document, with its name; null when not known.
   */
  private ParentItemInfo _parentItemInfo;
  /**
   * Both dates may be null, and the constructor checks neither against the other.
   */
  private Date _publicationDate;
  private Date _archivedDate;

  /** For GWT serialization. */
  protected DriveDocumentSearchResultBadgeModel() {
  }

  /**
   * Stores each argument as given, with no check or copy; the found-in fields go to the
   * superclass.
   */
  public DriveDocumentSearchResultBadgeModel(final DriveDocumentId id, @CheckForNull final String name,
      @CheckForNull final Date modifyDate, final Collection<BadgeField> foundInFields, final DocumentType documentType,
      @CheckForNull final String mimeType, @CheckForNull final ParentItemInfo parentItemInfo,
      @CheckForNull final Date publicationDate, @CheckForNull final Date archivedDate) {
    super(id, name, modifyDate, foundInFields);
    _documentType = documentType;
    _mimeType = mimeType;
    _parentItemInfo = parentItemInfo;
    _publicationDate = publicationDate;
    _archivedDate = archivedDate;
  }

  public DocumentType getDocumentType() {
    return _documentType;
  }

  @CheckForNull
  public String getMimeType() {
    return _mimeType;
  }

  @CheckForNull
  public ParentItemInfo getParentItemInfo() {
    return _parentItemInfo;
  }

  @CheckForNull
  public Date getPublicationDate() {
    return _publicationDate;
  }

  @CheckForNull
  public Date getArchivedDate() {
    return _archivedDate;
  }

  @Override
  public <R> R visit(final SearchResultBadgeVisitor<R> visitor) {
    // Double dispatch: the visitor's drive-document branch gets this badge, and its result is
    // passed back.
    return visitor.visitDriveDocument(this);
  }
}
