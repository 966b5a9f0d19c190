package de.braretix.onx.searchnew.shared.model;

import java.util.Date;

/**
 * Keeps the results whose duration overlaps the time from start to end (the calendar's month).
 */
public class StartAndEndDateSubFilter implements SubFilter {

  private static final long serialVersionUID = 1L;

  private Date _start;
  private Date _end;

  /** For GWT serialization. */
  StartAndEndDateSubFilter() {
  }

  public StartAndEndDateSubFilter(final Date start, final Date end) {
    _start = start;
    _end = end;
  }

  public Date getStart() {
    return _start;
  }

  public Date getEnd() {
    return _end;
  }

  @Override
  public boolean equals(final Object o) {
    // Both dates must be non-null, here and in hashCode. Equal dates make equal filters, so a set
    // of sub-filters keeps only one of them.
    return o instanceof StartAndEndDateSubFilter && ((StartAndEndDateSubFilter) o)._start.equals(_start)
        && ((StartAndEndDateSubFilter) o)._end.equals(_end);
  }

  @Override
  public int hashCode() {
    return _start.hashCode() * 31 + _end.hashCode();
  }
}
