/*
 * Search result badge for a wiki article. It hands the id, name, modify date and found-in fields
 * to the superclass, keeps optional info on the wiki the article belongs to, and sends visitors to
 * their article branch.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.BadgeField;

import java.util.Collection;
import java.util.Date;

import javax.annotation.CheckForNull;

/**
 * An article of a wiki.
 */
public class ArticleSearchResultBadgeModel extends SearchResultBadgeModel<WikiItemId, ArticleSearchResultBadgeModel> {

  private static final long serialVersionUID = 1L;

  /**
   * Null when the constructor got no wiki info.
   */
  private WikiInfo _wikiInfo;

  /** For GWT serialization. */
  ArticleSearchResultBadgeModel() {
  }

  public ArticleSearchResultBadgeModel(final WikiItemId id, @CheckForNull final String name, @CheckForNull final Date modifyDate,
      final Collection<BadgeField> foundInFields, @CheckForNull final WikiInfo wikiInfo) {
    super(id, name, modifyDate, foundInFields);
    _wikiInfo = wikiInfo;
  }

  @CheckForNull
  public WikiInfo getWikiInfo() {
    return _wikiInfo;
  }

  @Override
  public <R> R visit(final SearchResultBadgeVisitor<R> visitor) {
    // Double dispatch: the visitor's article branch gets this badge, and its result is passed back
    // unchanged.
    return visitor.visitArticle(this);
  }
}
