package de.braretix.onx.common.presentation.client.ui;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Label;

import de.braretix.onx.common.presentation.client.ClientRelativeDateUtil;

import java.util.Date;

/**
 * A date relative to now, the full date and time as its title.
 */
public class RelativeDateLabel extends Label {

  public RelativeDateLabel(final Date date) {
    super(ClientRelativeDateUtil.INSTANCE.getRelativeTime(date));
    // The title gives day, month, four-digit year and 24-hour time, because the text shows only
    // the relative time.
    setTitle(DateTimeFormat.getFormat("dd.MM.yyyy HH:mm").format(date));
    addStyleName("relative-date");
  }
}
