package de.braretix.onx.container.shared.model;

import de.braretix.onx.common.shared.model.StringId;

/**
 * The id of a news POST (the news app's id, e.g. "WORKSTREAM_MESSAGE,41").
 */
public final class NewsPostId extends StringId implements SearchableId {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  NewsPostId() {
  }

  /**
   * The id is kept whole, kind and number in one string, as in the example above.
   */
  public NewsPostId(final String id) {
    super(id);
  }
}
