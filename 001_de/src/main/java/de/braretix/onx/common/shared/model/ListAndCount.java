package de.braretix.onx.common.shared.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * One page of a longer list, with the number of items of the whole list.
 */
@ParametersAreNonnullByDefault
public final class ListAndCount<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  private int _count;

  private ArrayList<T> _list;

  /** For GWT serialization. */
  ListAndCount() {
  }

  /**
   * @param count the number of items of the whole list
   * @param list the items of this page
   */
  public ListAndCount(final int count, final List<T> list) {
    // The count is taken as given and is never checked against the page's size.
    _count = count;
    // Copies the list into an ArrayList, so later changes to the caller's list don't reach this
    // page.
    _list = new ArrayList<>(list);
  }

  /** @return the number of items of the whole list */
  public int getCount() {
    return _count;
  }

  /** @return the items of this page */
  public List<T> getList() {
    return _list;
  }
}
