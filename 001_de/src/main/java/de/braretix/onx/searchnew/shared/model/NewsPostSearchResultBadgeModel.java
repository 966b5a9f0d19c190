/*
 * Search result badge for a news post. Besides the superclass's id, name, modify date and found-in
 * fields, it keeps the title and id of the channel the post appeared in, and it sends visitors to
 * visitNewsPost.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.container.shared.model.NewsChannelId;
import de.braretix.onx.container.shared.model.NewsPostId;
import java.util.Collection;
import java.util.Date;

import javax.annotation.CheckForNull;

/**
 * A post of the news app, in its channel.
 */
public class NewsPostSearchResultBadgeModel extends SearchResultBadgeModel<NewsPostId, NewsPostSearchResultBadgeModel> {

  private static final long serialVersionUID = 1L;

  /**
   * The channel's title and id are set independently and may each be null, because the constructor
   * checks neither.
   */
  private String _channelTitle;
  private NewsChannelId _channelId;

  /** For GWT serialization. */
  NewsPostSearchResultBadgeModel() {
  }

  public NewsPostSearchResultBadgeModel(final NewsPostId id, @CheckForNull final String name, @CheckForNull final Date modifyDate,
      final Collection<BadgeField> foundInFields, @CheckForNull final String channelTitle, @CheckForNull final NewsChannelId channelId) {
    super(id, name, modifyDate, foundInFields);
    _channelTitle = channelTitle;
    _channelId = channelId;
  }

  /**
   * Null when the constructor got no channel title.
   */
  @CheckForNull
  public String getChannelTitle() {
    return _channelTitle;
  }

  /**
   * Null when the constructor got no channel id.
   */
  @CheckForNull
  public NewsChannelId getChannelId() {
    return _channelId;
  }

  @Override
  public <R> R visit(final SearchResultBadgeVisitor<R> visitor) {
    // Double dispatch: the visitor's news-post branch gets this badge, and its result is passed
    // back.
    return visitor.visitNewsPost(this);
  }
}
