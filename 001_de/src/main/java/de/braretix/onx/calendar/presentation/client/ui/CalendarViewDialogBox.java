/*
 * Builds a month calendar dialog whose data come from a provider asked once per month. The
 * constructor moves the given date to the first of its month and shows that month. Each arrow
 * click shifts the shared _firstDay by one month, clears the view and asks for the range from that
 * day to the first of the next month. The callback then lays out a grid of weeks with one cell per
 * day, holding the appointments that touch it, and popups open through CalendarViewInfoPopupPanel
 * with a priority.
 */
package de.braretix.onx.calendar.presentation.client.ui;

import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.CalendarUtil;

import de.braretix.onx.calendar.presentation.client.CalendarDataProvider;
import de.braretix.onx.calendar.presentation.client.SearchAppointmentCalendarDataProvider;
import de.braretix.onx.calendar.presentation.client.ui.CalendarViewInfoPopupPanel.PopupPriority;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.container.presentation.client.ui.EntityOverviewHandler;
import de.braretix.onx.container.shared.model.EntityBadge;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.searchnew.shared.model.EntitySearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.FilterTypes;
import de.braretix.onx.searchnew.shared.model.SearchParameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The month view of the entities of a type that have a duration: a grid of the month's days, each
 * with the appointments (entities) on it, from the {@link SearchAppointmentCalendarDataProvider}.
 * An appointment opens its info popup (primary), a day's number the list of its appointments
 * (secondary); Escape closes them in cascade. The arrows go to the month before and after.
 */
@ParametersAreNonnullByDefault
public final class CalendarViewDialogBox extends DialogBox {

  private static final int DAYS_PER_WEEK = 7;
  private static final DateTimeFormat MONTH = DateTimeFormat.getFormat("MMMM yyyy");
  private static final DateTimeFormat DAY_AND_TIME = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm");

  private final CalendarDataProvider _dataProvider;
  private final FlowPanel _month = new FlowPanel();
  private final Label _title = new Label();
  /**
   * First day of the shown month; showMonth changes it in place, so code that keeps a date for
   * later compares against a copy of it.
   */
  private Date _firstDay;

  private CalendarViewDialogBox(final ClientFactory clientFactory, final CalendarDataProvider dataProvider,
      final Date date, final boolean modal) {
    // The first argument makes the dialog hide itself on a click outside it; the second decides
    // whether it is modal.
    super(true, modal);
    _dataProvider = dataProvider;
    addStyleName("calendar-view-dialog");
    final FlowPanel content = new FlowPanel();
    final FlowPanel navigation = new FlowPanel();
    navigation.addStyleName("calendar-navigation");
    final Anchor previous = new Anchor("\u2039");
    previous.addStyleName("calendar-previous-month");
    previous.addClickHandler(event -> showMonth(-1));
    final Anchor next = new Anchor("\u203a");
    next.addStyleName("calendar-next-month");
    next.addClickHandler(event -> showMonth(1));
    _title.addStyleName("calendar-month-title");
    navigation.add(previous);
    navigation.add(_title);
    navigation.add(next);
    content.add(navigation);
    content.add(_month);
    final Button close = new Button(clientFactory.localizedMessages().basicConstants().hide());
    close.addClickHandler(event -> hide());
    content.add(close);
    setWidget(content);
    // The caller's date is copied before it is moved to day one, so the argument itself is not
    // modified.
    _firstDay = CalendarUtil.copyDate(date);
    CalendarUtil.setToFirstDayOfMonth(_firstDay);
    showMonth(0);
  }

  /**
   * Shows the month view of the search's entities of the type (the search's parameters with the
   * type as filter).
   */
  @SuppressWarnings("unused")
  public static void showCalendarViewDialogBox(final ClientFactory clientFactory, final boolean creatingAllowed,
      final SearchParameters searchParameters, final Date date, final EntityType entityType, final boolean modal) {
    // Builds new search parameters from the caller's, keeping text, context, sort, sub-filters and
    // search provider but filtering by the given entity type.
    final SearchParameters parameters = new SearchParameters(searchParameters.getText(),
        FilterTypes.getByEntityType(entityType), searchParameters.getContext(), searchParameters.getContextEntityId(),
        searchParameters.getContextHierarchy(), searchParameters.getSortType(), searchParameters.getSubFilters(),
        searchParameters.getSearchProvider(), null);
    final CalendarViewDialogBox dialog = new CalendarViewDialogBox(clientFactory,
        new SearchAppointmentCalendarDataProvider(clientFactory, parameters), date, modal);
    dialog.center();
  }

  @Override
  public void hide() {
    // Closing the primary popups first keeps an appointment's info from staying on screen after
    // the dialog is gone.
    CalendarViewInfoPopupPanel.hidePopups(PopupPriority.PRIMARY);
    super.hide();
  }

  private void showMonth(final int months) {
    // Shifts the shared first day by the step, e.g. from 1 March with -1 to 1 February; the copy
    // taken next is what this request and its callback keep.
    CalendarUtil.addMonthsToDate(_firstDay, months);
    final Date first = CalendarUtil.copyDate(_firstDay);
    final Date end = nextMonth(first);
    _title.setText(MONTH.format(first));
    _month.clear();
    _dataProvider.getAppointments(first, end, new AsyncCallback<Iterable<? extends EntityBadge>>() {
      @Override
      public void onFailure(final Throwable caught) {
        _month.clear();
        _month.add(new Label(caught.getMessage()));
      }

      @Override
      public void onSuccess(final Iterable<? extends EntityBadge> result) {
        // an answer for a month that is no longer shown is dropped
        if (!first.equals(_firstDay)) {
          return;
        }
        final List<EntitySearchResultBadgeModel> appointments = new ArrayList<>();
        for (EntityBadge badge : result) {
          // The day cells read start and end dates from the search result model, so badges of
          // other types are left out.
          if (badge instanceof EntitySearchResultBadgeModel) {
            appointments.add((EntitySearchResultBadgeModel) badge);
          }
        }
        _month.clear();
        _month.add(monthGrid(first, appointments));
      }
    });
  }

  @SuppressWarnings("deprecation")
  private Grid monthGrid(final Date first, final List<EntitySearchResultBadgeModel> appointments) {
    final Date day = CalendarUtil.copyDate(first);
    final int month = day.getMonth();
    // Turns Java's Sunday-first weekday into a Monday-first column: Sunday 0 gives 6, Monday 1
    // gives 0, Wednesday 3 gives 2.
    int column = (day.getDay() + DAYS_PER_WEEK - 1) % DAYS_PER_WEEK;
    final int days = CalendarUtil.getDaysBetween(day, nextMonth(day));
    // The row count is the ceiling of (leading empty columns + days) / 7: a 31-day month starting
    // on Sunday (column 6) needs (6 + 31 + 6) / 7 = 6 rows.
    final Grid grid = new Grid((column + days + DAYS_PER_WEEK - 1) / DAYS_PER_WEEK, DAYS_PER_WEEK);
    grid.addStyleName("calendar-month");
    int row = 0;
    // Stepping one day at a time until the month changes fills exactly the month's days; a new row
    // starts whenever the column wraps back to Monday.
    while (day.getMonth() == month) {
      grid.setWidget(row, column, dayCell(day, appointments));
      CalendarUtil.addDaysToDate(day, 1);
      column = (column + 1) % DAYS_PER_WEEK;
      if (column == 0) {
        row++;
      }
    }
    return grid;
  }

  /** A day: its number (opens the day's list) and its appointments (each opens its info). */
  @SuppressWarnings("deprecation")
  private Widget dayCell(final Date day, final List<EntitySearchResultBadgeModel> appointments) {
    final Date dayStart = CalendarUtil.copyDate(day);
    final Date dayEnd = CalendarUtil.copyDate(day);
    CalendarUtil.addDaysToDate(dayEnd, 1);
    final List<EntitySearchResultBadgeModel> onDay = new ArrayList<>();
    for (EntitySearchResultBadgeModel appointment : appointments) {
      final Date start = appointment.getStartDate();
      // An appointment without an end is treated as a single point at its start.
      final Date end = appointment.getEndDate() == null ? start : appointment.getEndDate();
      // An appointment without a start is never shown. Otherwise it belongs to the day when it
      // starts before the next midnight and does not end before this day's midnight, e.g. one from
      // 30 April 22:00 to 2 May 09:00 shows on 30 April, 1 May and 2 May.
      if (start != null && start.before(dayEnd) && !end.before(dayStart)) {
        onDay.add(appointment);
      }
    }
    final FlowPanel cell = new FlowPanel();
    cell.addStyleName("calendar-day");
    final Anchor number = new Anchor(String.valueOf(day.getDate()));
    number.addStyleName("calendar-day-number");
    number.addClickHandler(event -> {
      final FlowPanel list = new FlowPanel();
      list.addStyleName("calendar-day-appointments");
      list.add(new Label(DateTimeFormat.getFormat("dd.MM.yyyy").format(dayStart)));
      for (EntitySearchResultBadgeModel appointment : onDay) {
        list.add(appointmentLink(appointment));
      }
      // The popup opens 20 pixels below the anchor's top-left corner; the day list uses the
      // secondary priority, while an appointment's info uses the primary one.
      CalendarViewInfoPopupPanel.show(number.getAbsoluteLeft(), number.getAbsoluteTop() + 20, list,
          PopupPriority.SECONDARY);
    });
    cell.add(number);
    for (EntitySearchResultBadgeModel appointment : onDay) {
      cell.add(appointmentLink(appointment));
    }
    return cell;
  }

  private Widget appointmentLink(final EntitySearchResultBadgeModel appointment) {
    final Anchor link = new Anchor(HTMLUtil.removeHighlightTag(appointment.getName()));
    link.addStyleName("calendar-appointment");
    link.addClickHandler(event -> CalendarViewInfoPopupPanel.show(link.getAbsoluteLeft(),
        link.getAbsoluteTop() + 20, info(appointment), PopupPriority.PRIMARY));
    return link;
  }

  /** The appointment's info: its name linking to its page, its start and end. */
  private Widget info(final EntitySearchResultBadgeModel appointment) {
    final FlowPanel info = new FlowPanel();
    info.addStyleName("calendar-appointment-info");
    final Hyperlink name = new Hyperlink(HTMLUtil.removeHighlightTag(appointment.getName()),
        EntityOverviewHandler.token(appointment.getId()));
    // Following the link also hides the dialog, and the overridden hide then closes the primary
    // popups as well.
    name.addClickHandler(event -> hide());
    info.add(name);
    final Date start = appointment.getStartDate();
    final Date end = appointment.getEndDate();
    // Either date may be missing: a start alone shows one timestamp, an end alone shows only the
    // dash part, and neither gives an empty label.
    info.add(new Label((start == null ? "" : DAY_AND_TIME.format(start)) + (end == null ? "" : " \u2013 "
        + DAY_AND_TIME.format(end))));
    return info;
  }

  /**
   * Returns a new date one month after the argument and leaves the argument unchanged; from a
   * first of the month, the result is the first of the next month.
   */
  private static Date nextMonth(final Date firstDayOfMonth) {
    final Date next = CalendarUtil.copyDate(firstDayOfMonth);
    CalendarUtil.addMonthsToDate(next, 1);
    return next;
  }
}
