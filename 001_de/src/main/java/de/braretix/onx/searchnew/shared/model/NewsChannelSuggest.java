/*
 * Suggestion entry for a news channel, holding its NewsChannelId and display name.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.container.shared.model.NewsChannelId;

/**
 * A suggestion of the search: a news channel.
 */
public class NewsChannelSuggest extends SuggestModel<NewsChannelId, NewsChannelSuggest> {

  private static final long serialVersionUID = 1L;

  private NewsChannelId _id;
  private String _name;

  /** For GWT serialization. */
  NewsChannelSuggest() {
  }

  public NewsChannelSuggest(final NewsChannelId id, final String name) {
    _id = id;
    _name = name;
  }

  @Override
  public NewsChannelId getId() {
    // Typed as NewsChannelId, so callers get the channel id without a cast.
    return _id;
  }

  public String getName() {
    return _name;
  }
}
