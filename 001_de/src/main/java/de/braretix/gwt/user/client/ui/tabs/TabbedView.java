package de.braretix.gwt.user.client.ui.tabs;

/**
 * A view of tabs.
 */
public interface TabbedView {

  /**
   * The presenter of a tabbed view, told when the view is attached and detached.
   */
  interface Presenter {
    /**
     * Called when the view is attached; onUnload is its counterpart on detach.
     */
    void onLoad();

    void onUnload();
  }
}
