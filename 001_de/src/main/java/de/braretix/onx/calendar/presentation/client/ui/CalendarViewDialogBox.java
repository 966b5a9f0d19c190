package de.braretix.onx.calendar.presentation.client.ui;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.datepicker.client.CalendarUtil;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.searchnew.shared.model.SearchParameters;

import java.util.Date;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The calendar of the entities of a type, as a dialog. For now it shows the month of the date as a
 * plain grid of its days; the entries the search finds come with the search results.
 */
@ParametersAreNonnullByDefault
public final class CalendarViewDialogBox extends DialogBox {

  private static final int DAYS_PER_WEEK = 7;

  private CalendarViewDialogBox(final ClientFactory clientFactory, final Date date, final boolean modal) {
    super(true, modal);
    addStyleName("calendar-view-dialog");
    setText(DateTimeFormat.getFormat("MMMM yyyy").format(date));

    final FlowPanel content = new FlowPanel();
    content.add(monthGrid(date));
    final ClickHandler close = event -> hide();
    content.add(new Button(clientFactory.localizedMessages().basicConstants().hide(), close));
    setWidget(content);
  }

  /**
   * Shows the calendar of the month of {@code date}.
   *
   * @param creatingAllowed whether the user may create entities of the type from the calendar
   * @param searchParameters the search that finds the calendar's entries
   */
  @SuppressWarnings("unused")
  public static void showCalendarViewDialogBox(final ClientFactory clientFactory, final boolean creatingAllowed,
      final SearchParameters searchParameters, final Date date, final EntityType entityType, final boolean modal) {
    final CalendarViewDialogBox dialog = new CalendarViewDialogBox(clientFactory, date, modal);
    dialog.center();
  }

  /** The weeks of the month, Monday first; the cells of other months' days stay empty. */
  @SuppressWarnings("deprecation")
  private static Grid monthGrid(final Date date) {
    final Date day = CalendarUtil.copyDate(date);
    CalendarUtil.setToFirstDayOfMonth(day);
    final int month = day.getMonth();
    // getDay(): Sunday 0 … Saturday 6; the grid starts on Monday
    int column = (day.getDay() + DAYS_PER_WEEK - 1) % DAYS_PER_WEEK;
    final int days = CalendarUtil.getDaysBetween(day, nextMonth(day));
    final Grid grid = new Grid((column + days + DAYS_PER_WEEK - 1) / DAYS_PER_WEEK, DAYS_PER_WEEK);
    grid.addStyleName("calendar-month");
    int row = 0;
    while (day.getMonth() == month) {
      grid.setText(row, column, String.valueOf(day.getDate()));
      CalendarUtil.addDaysToDate(day, 1);
      column = (column + 1) % DAYS_PER_WEEK;
      if (column == 0) {
        row++;
      }
    }
    return grid;
  }

  private static Date nextMonth(final Date firstDayOfMonth) {
    final Date next = CalendarUtil.copyDate(firstDayOfMonth);
    CalendarUtil.addMonthsToDate(next, 1);
    return next;
  }
}
