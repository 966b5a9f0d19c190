/*
 * Wraps a spinner icon of the given size as a composite widget, with the icon-spin style to rotate
 * it and the wait-spinner style for page styling.
 */
package de.braretix.onx.common.presentation.client.ui;

import com.github.gwtbootstrap.client.ui.Icon;
import com.github.gwtbootstrap.client.ui.constants.IconSize;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.Composite;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A spinning icon, shown while a request runs.
 */
@ParametersAreNonnullByDefault
public class WaitSpinner extends Composite {

  public WaitSpinner(final IconSize size) {
    final Icon icon = new Icon(IconType.SPINNER);
    icon.setIconSize(size);
    icon.addStyleName("icon-spin");
    icon.addStyleName("wait-spinner");
    initWidget(icon);
  }
}
