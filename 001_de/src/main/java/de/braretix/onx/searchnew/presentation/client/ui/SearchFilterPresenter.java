package de.braretix.onx.searchnew.presentation.client.ui;

/**
 * The presenter of a search's filters (the search app's filter panel is outside this repository).
 */
public interface SearchFilterPresenter extends SearchFilterCallback {
}
