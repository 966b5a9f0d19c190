/*
 * Search result badge for a news channel, keyed by NewsChannelId. It adds no fields beyond the
 * superclass's id, name, modify date and found-in fields, and sends visitors to visitNewsChannel.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.container.shared.model.NewsChannelId;
import java.util.Collection;
import java.util.Date;

import javax.annotation.CheckForNull;

/**
 * A channel of the news app.
 */
public class NewsChannelSearchResultBadgeModel extends SearchResultBadgeModel<NewsChannelId, NewsChannelSearchResultBadgeModel> {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  NewsChannelSearchResultBadgeModel() {
  }

  public NewsChannelSearchResultBadgeModel(final NewsChannelId id, @CheckForNull final String name, @CheckForNull final Date modifyDate,
      final Collection<BadgeField> foundInFields) {
    super(id, name, modifyDate, foundInFields);
  }

  @Override
  public <R> R visit(final SearchResultBadgeVisitor<R> visitor) {
    // Double dispatch: the visitor's news-channel branch gets this badge, and its result is passed
    // back.
    return visitor.visitNewsChannel(this);
  }
}
