package de.braretix.onx.menu.presentation.client.ui;

import com.github.gwtbootstrap.client.ui.Icon;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.FocusPanel;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.menu.presentation.client.model.MenuState;
import de.braretix.onx.menu.presentation.client.model.ToggleLeftMenuStateClientEvent;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The button in the left menu's title that collapses the open menu and opens the collapsed one
 * (also from its drawer), through {@link ToggleLeftMenuStateClientEvent}s.
 */
@ParametersAreNonnullByDefault
public class MenuToggleButton extends FocusPanel {

  /**
   * Starts OPEN, like MenuDrawerControlWidget, and then follows the events.
   */
  private MenuState _state = MenuState.OPEN;

  public MenuToggleButton(final ClientFactory clientFactory) {
    add(new Icon(IconType.REORDER));
    addStyleName("leftmenu-title-action");
    addStyleName("leftmenu-toggle");
    // the menu's state follows the events, as the menu applies them
    clientFactory.eventManager().registerListener(ToggleLeftMenuStateClientEvent.class,
        event -> _state = MenuDrawerControlWidget.stateAfter(_state, event));
    // Only OPEN collapses the menu. Both COLLAPSED and DRAWER send OPEN_MENU.
    addClickHandler(event -> clientFactory.eventManager().handleEvent(_state == MenuState.OPEN
        ? ToggleLeftMenuStateClientEvent.COLLAPSE_MENU : ToggleLeftMenuStateClientEvent.OPEN_MENU));
  }
}
