/*
 * Builds a fixed page body: an HTML widget with the text 404 and the style four-oh-four, set as
 * the composite's only widget.
 */
package com.ellebex.toro.client.ui;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;

/**
 * Shown for a page that is not there.
 */
public class FourOhFourWidget extends Composite {

  public FourOhFourWidget(final ClientFactoryImpl clientFactory) {
    final HTML content = new HTML("404");
    content.setStyleName("four-oh-four");
    initWidget(content);
  }
}
