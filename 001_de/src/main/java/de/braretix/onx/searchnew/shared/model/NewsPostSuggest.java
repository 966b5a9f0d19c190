/*
 * Suggestion entry for a news post, holding its NewsPostId and display name.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.container.shared.model.NewsPostId;

/**
 * A suggestion of the search: a news post.
 */
public class NewsPostSuggest extends SuggestModel<NewsPostId, NewsPostSuggest> {

  private static final long serialVersionUID = 1L;

  private NewsPostId _id;
  private String _name;

  /** For GWT serialization. */
  NewsPostSuggest() {
  }

  public NewsPostSuggest(final NewsPostId id, final String name) {
    _id = id;
    _name = name;
  }

  @Override
  public NewsPostId getId() {
    // Typed as NewsPostId, so callers get the post id without a cast.
    return _id;
  }

  public String getName() {
    return _name;
  }
}
