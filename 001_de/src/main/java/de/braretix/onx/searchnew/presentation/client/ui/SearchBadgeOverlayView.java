package de.braretix.onx.searchnew.presentation.client.ui;

import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import javax.annotation.Nullable;

/**
 * The overlay of a result badge (its details or where the query was found): rows of a field name
 * and its content, shown below the badge's part a short while after the mouse went over it.
 */
public class SearchBadgeOverlayView {

  /**
   * The mouse must stay 300 ms on the target before the overlay opens; leaving it earlier cancels
   * the opening.
   */
  private static final int OPEN_DELAY_MILLIS = 300;

  /**
   * An auto-hiding popup: a click outside closes it.
   */
  private final PopupPanel _popup = new PopupPanel(true);
  private final FlowPanel _rows = new FlowPanel();

  public SearchBadgeOverlayView(@Nullable final String additionalStyleName) {
    _popup.addStyleName("search-badge-overlay");
    if (additionalStyleName != null) {
      _popup.addStyleName(additionalStyleName);
    }
    _popup.setWidget(_rows);
  }

  /** Opens the overlay below the panel when the mouse stays on the target. */
  public void applyDelayedOpenHandler(final Widget target, final SimplePanel panel) {
    final Timer open = new Timer() {
      @Override
      public void run() {
        // An overlay without rows never opens, even after the delay.
        if (_rows.getWidgetCount() > 0) {
          _popup.showRelativeTo(panel);
        }
      }
    };
    // A new mouse-over restarts the timer, because schedule cancels a pending run.
    target.addDomHandler(event -> open.schedule(OPEN_DELAY_MILLIS), MouseOverEvent.getType());
    target.addDomHandler(event -> open.cancel(), MouseOutEvent.getType());
  }

  public void add(final String fieldName, final SafeHtml content) {
    add(fieldName, new HTML(content));
  }

  public void add(final String fieldName, final Widget content) {
    final FlowPanel row = new FlowPanel();
    row.addStyleName("search-badge-overlay-row");
    // An empty field name gives a row with the content alone, without the "name: " label.
    if (!fieldName.isEmpty()) {
      final InlineLabel name = new InlineLabel(fieldName + ": ");
      name.addStyleName("field-name");
      row.add(name);
    }
    content.addStyleName("field-content");
    row.add(content);
    _rows.add(row);
  }
}
