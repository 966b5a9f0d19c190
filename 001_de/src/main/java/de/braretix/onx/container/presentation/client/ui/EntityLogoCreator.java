package de.braretix.onx.container.presentation.client.ui;

import com.github.gwtbootstrap.client.ui.Icon;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.searchnew.shared.model.EntitySearchResultBadgeModel;

import javax.annotation.Nonnull;

/**
 * Creates an entity's logo (the entity app's images are outside: an icon of its type) and wraps it.
 */
public abstract class EntityLogoCreator {

  /** @return the logo, wrapped by {@link #wrap(Widget)} */
  @Nonnull
  @SuppressWarnings("unused")
  public Widget create(final EntitySearchResultBadgeModel model, final boolean large) {
    // The same icon for every entity: model and large are ignored.
    final Icon logo = new Icon(IconType.SITEMAP);
    logo.addStyleName("entity-logo");
    return wrap(logo);
  }

  /**
   * Subclasses choose the container. It receives the icon with the entity-logo style already
   * added.
   */
  protected abstract Widget wrap(Widget logo);
}
