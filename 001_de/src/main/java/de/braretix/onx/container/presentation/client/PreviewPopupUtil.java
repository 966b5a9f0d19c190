package de.braretix.onx.container.presentation.client;

import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.container.shared.model.SearchableId;

import javax.annotation.Nonnull;

/**
 * The preview popups of items (the entity app's, outside this repository).
 */
public final class PreviewPopupUtil {

  private PreviewPopupUtil() {
  }

  /** @return the widget, marked with the item it previews (no popup: the entity app is outside) */
  @Nonnull
  public static Widget attachEntityPreviewPopup(final Widget widget, final SearchableId id) {
    // Only sets data-preview-id to the id's string form. No handlers are attached, and the same
    // widget is returned.
    widget.getElement().setAttribute("data-preview-id", id.asString());
    return widget;
  }
}
