/*
 * Builds a dropdown button with a plus icon and one menu link for each entity type in the given
 * set. Each link targets the history token for the entity-config page of that type, and the
 * default entity's id is added as a further token part when one is given. The widget holds only
 * the dropdown, which asWidget hands out and addStyleName styles further.
 */
package de.braretix.onx.common.presentation.client.ui;

import com.github.gwtbootstrap.client.ui.DropdownButton;
import com.github.gwtbootstrap.client.ui.NavLink;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.common.collect.ImmutableSet;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A "+" button whose menu lists the entity types the user may create; each leads to the
 * configuration page of a new entity of that type, under the default entity when there is one.
 */
@ParametersAreNonnullByDefault
public class CreateEntityButtonWidget implements IsWidget {

  /**
   * The caption is empty, so the button shows only its icon.
   */
  private final DropdownButton _button = new DropdownButton("");

  public CreateEntityButtonWidget(final ImmutableSet<EntityType> allowedEntityTypes,
      @Nullable final EntityId defaultEntityId, final ClientFactory clientFactory) {
    _button.setIcon(IconType.PLUS);
    _button.addStyleName("create-entity-button");
    for (EntityType entityType : allowedEntityTypes) {
      final NavLink link = new NavLink(entityType.getName());
      // Without a default entity the token carries only the type name; with one, its id is passed
      // as a third argument to createHistoryItem.
      link.setTargetHistoryToken(defaultEntityId == null
          ? clientFactory.historyManager().createHistoryItem(HistoryToken.CONFIG_ENTITY, entityType.getName())
          : clientFactory.historyManager().createHistoryItem(HistoryToken.CONFIG_ENTITY, entityType.getName(),
              defaultEntityId.getId()));
      _button.add(link);
    }
  }

  public void addStyleName(final String styleName) {
    _button.addStyleName(styleName);
  }

  @Nonnull
  @Override
  public Widget asWidget() {
    return _button;
  }
}
