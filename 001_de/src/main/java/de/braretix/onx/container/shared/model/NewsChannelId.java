package de.braretix.onx.container.shared.model;

import de.braretix.onx.common.shared.model.StringId;

/**
 * The id of a news CHANNEL (the news app's id, e.g. "WORKSTREAM_MESSAGE,41").
 */
public final class NewsChannelId extends StringId implements SearchableId {

  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  NewsChannelId() {
  }

  /**
   * The id is kept whole, kind and number in one string, as in the example above.
   */
  public NewsChannelId(final String id) {
    super(id);
  }
}
