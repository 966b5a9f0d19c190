package de.braretix.onx.calendar.presentation.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.container.shared.model.EntityBadge;

import java.util.Date;

/**
 * Gives the calendar its appointments between two dates.
 */
public interface CalendarDataProvider {

  /**
   * The dialog passes a month's first day as start and the next month's first day as end.
   */
  void getAppointments(Date start, Date end, AsyncCallback<Iterable<? extends EntityBadge>> callback);
}
