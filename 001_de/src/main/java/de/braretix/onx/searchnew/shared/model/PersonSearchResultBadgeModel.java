/*
 * Search result badge for a person, keyed by ProfileId. It adds no fields beyond the superclass's
 * id, name, modify date and found-in fields, and sends visitors to visitPerson.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.common.shared.model.ProfileId;
import java.util.Collection;
import java.util.Date;

import javax.annotation.CheckForNull;

/**
 * A person (from the people app).
 */
public class PersonSearchResultBadgeModel extends SearchResultBadgeModel<ProfileId, PersonSearchResultBadgeModel> {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  PersonSearchResultBadgeModel() {
  }

  public PersonSearchResultBadgeModel(final ProfileId id, @CheckForNull final String name, @CheckForNull final Date modifyDate,
      final Collection<BadgeField> foundInFields) {
    super(id, name, modifyDate, foundInFields);
  }

  @Override
  public <R> R visit(final SearchResultBadgeVisitor<R> visitor) {
    // Double dispatch: the visitor's person branch gets this badge, and its result is passed back.
    return visitor.visitPerson(this);
  }
}
