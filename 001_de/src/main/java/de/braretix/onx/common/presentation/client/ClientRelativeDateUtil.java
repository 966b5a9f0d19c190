package de.braretix.onx.common.presentation.client;

import com.google.gwt.i18n.client.DateTimeFormat;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Dates as the client shows them relative to now: the time for today, else the date.
 */
public final class ClientRelativeDateUtil {

  public static final ClientRelativeDateUtil INSTANCE = new ClientRelativeDateUtil();

  private ClientRelativeDateUtil() {
  }

  @Nonnull
  @SuppressWarnings("deprecation")
  public String getRelativeTime(final Date date) {
    final Date now = new Date();
    // Compares local year, month and day, so only a date on today's calendar day shows the time,
    // even one from a later hour.
    final boolean today = date.getYear() == now.getYear() && date.getMonth() == now.getMonth()
        && date.getDate() == now.getDate();
    return DateTimeFormat.getFormat(today ? "HH:mm" : "dd.MM.yyyy").format(date);
  }
}
