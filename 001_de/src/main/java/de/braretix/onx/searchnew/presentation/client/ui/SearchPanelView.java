package de.braretix.onx.searchnew.presentation.client.ui;

import com.google.gwt.user.client.ui.IsWidget;

/**
 * The view of a search's input panel above its results.
 */
public interface SearchPanelView extends IsWidget {
}
