package de.braretix.onx.menu.presentation.client.ui;

import com.google.gwt.user.client.ui.FlowPanel;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityType;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The content of the page menu: teasers that link the user's entities, one per entity type. This
 * web app keeps no entities, so the panel holds no teaser and a refresh has nothing to load; each
 * refresh of all teasers is counted in the panel's {@code data-teaser-refreshes} attribute.
 */
@ParametersAreNonnullByDefault
public class MenuPanel extends FlowPanel {

  private int _refreshes;

  /**
   * clientFactory is not kept.
   */
  public MenuPanel(final ClientFactory clientFactory) {
    addStyleName("leftmenu-page");
    // Starts at "0", so the attribute is there before any refresh.
    getElement().setAttribute("data-teaser-refreshes", "0");
  }

  /** Loads every teaser again. */
  public void refreshAllTeasers() {
    // For example, after three refreshes the attribute reads "3".
    _refreshes++;
    getElement().setAttribute("data-teaser-refreshes", String.valueOf(_refreshes));
  }

  /** Loads the teasers of the entity type again; there are none of any type. */
  public void refreshTeasersForEntityType(final EntityType entityType) {
  }

  /** Takes the entity's links out of the teasers; they hold none. */
  public void removeEntityLinks(final EntityId entityId) {
  }
}
