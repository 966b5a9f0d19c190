/*
 * Represents a found wiki. It adds no fields to the common badge data, and its id is a WikiItemId.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.BadgeField;

import java.util.Collection;
import java.util.Date;

import javax.annotation.CheckForNull;

/**
 * A wiki (of the wiki app).
 */
public class WikiSearchResultBadgeModel extends SearchResultBadgeModel<WikiItemId, WikiSearchResultBadgeModel> {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  WikiSearchResultBadgeModel() {
  }

  public WikiSearchResultBadgeModel(final WikiItemId id, @CheckForNull final String name, @CheckForNull final Date modifyDate,
      final Collection<BadgeField> foundInFields) {
    super(id, name, modifyDate, foundInFields);
  }

  /**
   * Dispatches to visitWiki, so a visitor handles wikis apart from chapters and articles, even
   * though all three share the WikiItemId id type.
   */
  @Override
  public <R> R visit(final SearchResultBadgeVisitor<R> visitor) {
    return visitor.visitWiki(this);
  }
}
