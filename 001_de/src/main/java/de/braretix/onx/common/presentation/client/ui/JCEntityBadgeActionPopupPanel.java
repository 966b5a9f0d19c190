/*
 * Builds a vertical-ellipsis icon that opens an auto-hiding popup with one hyperlink to the
 * badge's entity overview page. getActionPanel hands out the icon, and the popup is reachable only
 * through the icon's click handler.
 */
package de.braretix.onx.common.presentation.client.ui;

import com.github.gwtbootstrap.client.ui.base.IconAnchor;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.container.presentation.client.ui.EntityOverviewHandler;
import de.braretix.onx.searchnew.shared.model.EntitySearchResultBadgeModel;

import javax.annotation.Nonnull;

/**
 * The actions of an entity's badge: an icon that opens a popup with the link to the entity.
 */
public class JCEntityBadgeActionPopupPanel {

  private final IconAnchor _icon = new IconAnchor();

  @SuppressWarnings("unused")
  public JCEntityBadgeActionPopupPanel(final EntitySearchResultBadgeModel model, final ClientFactory clientFactory) {
    _icon.setIcon(IconType.ELLIPSIS_VERTICAL);
    _icon.addStyleName("entity-badge-actions");
    // Passing true makes the popup hide itself on a click outside it.
    final PopupPanel popup = new PopupPanel(true);
    popup.addStyleName("entity-badge-action-popup");
    final FlowPanel actions = new FlowPanel();
    final String name = model.getName();
    // The name may carry em highlight tags, which are stripped, so "<em>Foo</em> Bar" shows as
    // "Foo Bar"; a null name gives empty link text.
    actions.add(new Hyperlink(name == null ? "" : name.replace("<em>", "").replace("</em>", ""),
        EntityOverviewHandler.token(model.getId())));
    popup.setWidget(actions);
    _icon.addClickHandler(event -> popup.showRelativeTo(_icon));
  }

  @Nonnull
  public Widget getActionPanel() {
    return _icon;
  }
}
