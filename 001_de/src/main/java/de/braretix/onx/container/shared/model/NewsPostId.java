package de.braretix.onx.container.shared.model;

import javax.annotation.Nonnull;

/**
 * The id of a news POST (the news app's id, e.g. "WORKSTREAM_MESSAGE,41").
 */
public final class NewsPostId implements SearchableId {

  private static final long serialVersionUID = 1L;

  private String _id;

  /** For GWT serialization. */
  NewsPostId() {
  }

  public NewsPostId(final String id) {
    _id = id;
  }

  @Nonnull
  public String getId() {
    return _id;
  }

  @Override
  public String asString() {
    return _id;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof NewsPostId && (((NewsPostId) o)._id).equals(_id);
  }

  @Override
  public int hashCode() {
    return _id.hashCode();
  }

  @Override
  public String toString() {
    return _id;
  }
}
