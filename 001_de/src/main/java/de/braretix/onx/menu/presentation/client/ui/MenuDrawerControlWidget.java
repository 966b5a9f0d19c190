package de.braretix.onx.menu.presentation.client.ui;

import com.github.gwtbootstrap.client.ui.Icon;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.FocusPanel;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.menu.presentation.client.model.MenuState;
import de.braretix.onx.menu.presentation.client.model.ToggleLeftMenuStateClientEvent;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The edge of the collapsed left menu: a click slides the menu out as a drawer over the content,
 * and the next one collapses it again. The open menu has no drawer; its page's style hides the
 * edge.
 */
@ParametersAreNonnullByDefault
public class MenuDrawerControlWidget extends FocusPanel {

  /**
   * Starts OPEN, like MenuToggleButton. Clicks do nothing until an event has brought the state to
   * COLLAPSED.
   */
  private MenuState _state = MenuState.OPEN;

  public MenuDrawerControlWidget(final ClientFactory clientFactory) {
    add(new Icon(IconType.DOUBLE_ANGLE_RIGHT));
    addStyleName("leftmenu-drawer-control");
    clientFactory.eventManager().registerListener(ToggleLeftMenuStateClientEvent.class,
        event -> _state = stateAfter(_state, event));
    addClickHandler(event -> {
      // In OPEN, a click sends nothing.
      if (_state == MenuState.COLLAPSED) {
        clientFactory.eventManager().handleEvent(ToggleLeftMenuStateClientEvent.OPEN_DRAWER);
      } else if (_state == MenuState.DRAWER) {
        clientFactory.eventManager().handleEvent(ToggleLeftMenuStateClientEvent.COLLAPSE_DRAWER);
      }
    });
  }

  /** The menu's state after the event, as the left menu applies it: the drawer collapses only from the drawer. */
  @Nonnull
  static MenuState stateAfter(final MenuState state, final ToggleLeftMenuStateClientEvent event) {
    // For example, OPEN with COLLAPSE_DRAWER stays OPEN, and DRAWER with COLLAPSE_DRAWER gives
    // COLLAPSED. Any other event gives its target state.
    return event == ToggleLeftMenuStateClientEvent.COLLAPSE_DRAWER && state != MenuState.DRAWER
        ? state : event.getTargetState();
  }
}
