package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.container.shared.model.SearchableId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * A result of the web app's search: the found item's id, name, last change and the fields the
 * query matched (highlighted).
 */
public abstract class SearchResultBadgeModel<I extends SearchableId, M extends SearchResultBadgeModel<I, M>>
    implements FederatedSearchResultEntry {

  private static final long serialVersionUID = 1L;

  private I _id;
  private String _name;
  private Date _modifyDate;
  private ArrayList<BadgeField> _foundInFields = new ArrayList<>();

  /** For GWT serialization. */
  protected SearchResultBadgeModel() {
  }

  protected SearchResultBadgeModel(final I id, @CheckForNull final String name, @CheckForNull final Date modifyDate,
      final Collection<BadgeField> foundInFields) {
    _id = id;
    _name = name;
    _modifyDate = modifyDate;
    // Copies the given fields into a new list, so later changes to the caller's collection do not
    // reach this result.
    _foundInFields = new ArrayList<>(foundInFields);
  }

  @Nonnull
  public I getId() {
    return _id;
  }

  /** @return the name, with the query's matches highlighted */
  @CheckForNull
  public String getName() {
    return _name;
  }

  @CheckForNull
  public Date getModifyDate() {
    return _modifyDate;
  }

  @Nonnull
  public Collection<BadgeField> getFoundInFields() {
    return _foundInFields;
  }

  public abstract <R> R visit(SearchResultBadgeVisitor<R> visitor);

  @Override
  public <R> R invite(final FederatedSearchResultEntryVisitor<R> visitor) {
    return visitor.visitSearchResultBadgeModel(this);
  }

  @Override
  public String toString() {
    return getClass().getName() + " " + _id.asString();
  }
}
