package de.braretix.onx.common.presentation.client.ui;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import javax.annotation.Nonnull;

/**
 * A list of search results that grows on scrolling: the header, the items and a message panel
 * (the no-result text or an error).
 */
public class InfiniteScrollSearchViewImpl extends Composite {

  private final FlowPanel _items = new FlowPanel();
  private final SimplePanel _message = new SimplePanel();

  /**
   * Order is header, then items, then message, so the message always sits below the last item.
   */
  public InfiniteScrollSearchViewImpl(final IsWidget header) {
    final FlowPanel panel = new FlowPanel();
    panel.add(header);
    _items.addStyleName("search-result-items");
    panel.add(_items);
    _message.addStyleName("search-result-message");
    panel.add(_message);
    initWidget(panel);
  }

  /** Removes all items and the message. */
  public void clear() {
    _items.clear();
    _message.clear();
  }

  public void addItem(final Widget item) {
    _items.add(item);
  }

  public void setMessage(@Nonnull final IsWidget message) {
    // Replaces any earlier message, since the panel holds one widget at a time.
    _message.setWidget(message);
  }

  public void setMessage(@Nonnull final String message) {
    setMessage(new Label(message));
  }

  /**
   * Counts only the item widgets, never the header or the message.
   */
  public int getItemCount() {
    return _items.getWidgetCount();
  }
}
