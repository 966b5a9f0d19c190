/*
 * Keeps two reusable popups, one per PopupPriority, each built once when the enum is initialized.
 * show puts a widget into the popup of the given priority, positions it and shows it. Hiding a
 * popup also hides every popup whose priority is not higher, so hiding PRIMARY (10) closes both,
 * while hiding SECONDARY (9) closes only itself. Escape triggers the same hide.
 */
package de.braretix.onx.calendar.presentation.client.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiTemplate;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;

public final class CalendarViewInfoPopupPanel extends PopupPanel {
  private final static CalendarViewInfoPopupPanelUIBinder BINDER = GWT.create(CalendarViewInfoPopupPanelUIBinder.class);
  @UiField
  FlowPanel _calendarPopupPanelContent;
  /**
   * Numeric rank used by hide; a popup hides all instances with a rank less than or equal to this.
   */
  private final int _priority;

  /**
   * UI binder for the popup template.
   */
  @UiTemplate("templates/CalendarViewInfoPopupPanel.ui.xml")
  interface CalendarViewInfoPopupPanelUIBinder extends UiBinder<HTMLPanel, CalendarViewInfoPopupPanel> {
  }

  public enum PopupPriority {
    PRIMARY(10),
    SECONDARY(9);

    /**
     * Created in the enum constructor, so each constant owns exactly one panel for the lifetime of
     * the page.
     */
    private final CalendarViewInfoPopupPanel _instance;

    PopupPriority(int priority) {
      _instance = new CalendarViewInfoPopupPanel(priority);
    }

    CalendarViewInfoPopupPanel getInstance() {
      return _instance;
    }
  }

  /**
   * Constructor
   *
   * @param priority The higher the priority, the more popups of the same kind and of lower priority
   *                 are hidden when hiding this popup.
   */
  private CalendarViewInfoPopupPanel(int priority) {
    super();
    _priority = priority;
    add(BINDER.createAndBindUi(this));
    // A fixed z-index of 100000 puts the popup above page elements with a lower z-index.
    getStyleElement().getStyle().setZIndex(100000);
    addStyleName("calendar-view-info-popup-panel");
  }

  @Override
  public void hide() {
    for (PopupPriority popupPriority : PopupPriority.values()) {
      // With PRIMARY (10) hiding, both 10 <= 10 and 9 <= 10 hold, so both close. With SECONDARY
      // (9), only 9 <= 9 holds.
      if (popupPriority._instance._priority <= _priority) {
        popupPriority._instance.hideOnlyMyself();
      }
    }
  }

  public boolean onKeyDownPreview(char key, int modifiers) {
    switch (key) {
      // Escape character.
      case '\u001b':
        hide();
        break;
    }
    return true;
  }

  /**
   * Calls PopupPanel's own hide. Calling the overridden hide here would loop back into this method
   * without end.
   */
  private void hideOnlyMyself() {
    super.hide();
  }

  /**
   * Clearing first keeps exactly one content widget, replacing whatever the popup showed before.
   */
  private void setContent(Widget content) {
    _calendarPopupPanelContent.clear();
    _calendarPopupPanelContent.add(content);
  }

  public static void show(int left, int top, Widget widget, PopupPriority priority) {
    // Content, then position, then show. A second show with the same priority reuses the one
    // instance and replaces its earlier content.
    priority.getInstance().setContent(widget);
    priority.getInstance().setPopupPosition(left, top);
    priority.getInstance().show();
  }

  public static void hidePopups(PopupPriority priority) {
    priority.getInstance().hide();
  }

}
