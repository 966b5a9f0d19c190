package de.braretix.onx.common.presentation.client.ui;

import com.github.gwtbootstrap.client.ui.Button;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiConstructor;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The client's button (a Bootstrap button, which may also be a link).
 */
@ParametersAreNonnullByDefault
public class JCButton extends Button {

  /**
   * UiBinder calls this constructor for a button declared in a template, passing the text.
   */
  @UiConstructor
  public JCButton(final String text) {
    super(text);
  }

  /** A button with the icon, if any, that calls the click handler. */
  public JCButton(final String text, @Nullable final IconType icon, final ClickHandler clickHandler) {
    super(text, clickHandler);
    // A null icon leaves the button text-only.
    if (icon != null) {
      setIcon(icon);
    }
  }
}
