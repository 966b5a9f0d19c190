package de.braretix.onx.common.presentation.client.ui;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.shared.model.ListAndCount;

/**
 * Gives a paged list its pages and a widget for each item.
 */
public interface PanelPagingWidgetProvider<T> {

  /**
   * index is the item's position in the list. The flags mark the first and last item of its page.
   */
  Widget createItemWidget(T data, int index, boolean firstItemOfPage, boolean lastItemOfPage);

  /**
   * Loads at most limit items from offset, plus the total count, and answers through the callback.
   */
  void getListAndCount(int offset, int limit, AsyncCallback<ListAndCount<T>> callback);
}
