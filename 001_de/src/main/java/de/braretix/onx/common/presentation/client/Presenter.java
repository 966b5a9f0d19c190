package de.braretix.onx.common.presentation.client;

import com.google.gwt.user.client.ui.HasWidgets;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Puts its view into a parent widget.
 */
@ParametersAreNonnullByDefault
public interface Presenter {

  /**
   * Implementations add their own view to the given parent.
   */
  void show(HasWidgets parentWidget);
}
