package de.braretix.onx.common.server.model;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A page of a longer list, and whether more follows.
 */
public class HasMoreList<T> {

  private final List<T> _subList;
  private final boolean _hasMore;

  /**
   * Keeps the given list itself, not a copy. hasMore is the caller's statement and is not derived
   * from the list's size.
   */
  public HasMoreList(@Nonnull final List<T> subList, final boolean hasMore) {
    _subList = subList;
    _hasMore = hasMore;
  }

  @Nonnull
  public List<T> getSubList() {
    return _subList;
  }

  public boolean hasMore() {
    return _hasMore;
  }
}
