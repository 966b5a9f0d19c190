/*
 * The account settings page keeps a tab bar and a deck of panes in step by index. Each added tab
 * gets a pane at the same position, and selecting a tab shows the pane at that index. The
 * presenter's before-selection and selection handlers are stored in fields. Listeners registered
 * once in the constructor call them, so the handlers can be set, replaced or cleared at any time.
 * The bread crumb is rebuilt by clearing it and then appending plain labels or a profile link.
 */
package de.braretix.onx.person.presentation.client.ui;

import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DeckPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.TabBar;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.container.shared.model.GlobalId;
import de.braretix.onx.person.presentation.client.AccountSettingsPresenter;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The account settings page: a bread crumb, a tab bar, and the pane of the selected tab.
 */
@ParametersAreNonnullByDefault
public class AccountSettingsViewImpl extends Composite implements AccountSettingsPresenter.AccountSettingsView {

  private final FlowPanel _breadCrumb = new FlowPanel();
  private final TabBar _tabBar = new TabBar();
  private final DeckPanel _panes = new DeckPanel();
  /**
   * Called before a tab switches; a handler that cancels the event keeps the current tab, and the
   * selection listener then does not run.
   */
  @CheckForNull
  private BeforeSelectionHandler<Integer> _beforeSelectionHandler;
  @CheckForNull
  private SelectionHandler<Integer> _selectionHandler;

  public AccountSettingsViewImpl() {
    final FlowPanel panel = new FlowPanel();
    panel.setStyleName("account-settings");
    _breadCrumb.setStyleName("breadcrumb");
    _tabBar.addStyleName("account-settings-tabs");
    _panes.setStyleName("account-settings-panes");
    panel.add(_breadCrumb);
    panel.add(_tabBar);
    panel.add(_panes);
    _tabBar.addBeforeSelectionHandler(event -> {
      if (_beforeSelectionHandler != null) {
        _beforeSelectionHandler.onBeforeSelection(event);
      }
    });
    _tabBar.addSelectionHandler(event -> {
      // The pane is switched before the presenter's handler runs, so that handler already sees the
      // new pane shown.
      _panes.showWidget(event.getSelectedItem());
      if (_selectionHandler != null) {
        _selectionHandler.onSelection(event);
      }
    });
    initWidget(panel);
  }

  @Override
  public HasWidgets.ForIsWidget addTab(@Nullable final String name) {
    final FlowPanel pane = new FlowPanel();
    pane.setStyleName("account-settings-pane");
    _panes.add(pane);
    // A null name gives a tab with an empty label. Pane and tab are appended together, so tab i
    // always shows pane i.
    _tabBar.addTab(name == null ? "" : name);
    return pane;
  }

  @Override
  public void setBeforeSelectionHandler(@Nullable final BeforeSelectionHandler<Integer> handler) {
    _beforeSelectionHandler = handler;
  }

  @Override
  public void setSelectionHandler(@Nullable final SelectionHandler<Integer> handler) {
    _selectionHandler = handler;
  }

  /** Selects the tab, as a click on it does; an index without a tab selects nothing. */
  @Override
  public void selectTab(final int index) {
    // Out-of-range indexes are ignored. With three tabs, -1 and 3 both leave the selection as it
    // is and fire no events.
    if (index >= 0 && index < _tabBar.getTabCount()) {
      _tabBar.selectTab(index);
    }
  }

  @Override
  @CheckForNull
  public TabBar.Tab getTab(final int index) {
    // An out-of-range index gives null instead of an exception, so callers must check the result.
    return index >= 0 && index < _tabBar.getTabCount() ? _tabBar.getTab(index) : null;
  }

  @Override
  public void clearBreadCrumb() {
    _breadCrumb.clear();
  }

  @Override
  public void addToBreadCrumb(final String text) {
    _breadCrumb.add(new InlineLabel(text));
  }

  /** A link to the profile of the person whose profile id ("PROFILE,&lt;id&gt;") it is. */
  @Override
  public void addToBreadCrumb(final GlobalId profileId) {
    // Keeps the text after the first comma: for "PROFILE,42", indexOf gives 7 and substring(8)
    // gives "42". Without a comma, indexOf gives -1 and the whole string is kept.
    final String id = profileId.asString().substring(profileId.asString().indexOf(',') + 1);
    // The link is labelled with the profile text and points to a PROFILE history token carrying
    // that id.
    _breadCrumb.add(new InlineHyperlink(ClientFactoryImpl.INSTANCE.personClientFactory().profileConstants().profile(),
        ClientFactoryImpl.INSTANCE.historyManager().createHistoryItem(HistoryToken.PROFILE, id)));
  }
}
