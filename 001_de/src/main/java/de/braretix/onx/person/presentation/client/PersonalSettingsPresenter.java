package de.braretix.onx.person.presentation.client;

import com.google.gwt.user.client.ui.HasWidgets;

import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.components.presentation.client.ui.HolmesService;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsSection;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsTabViewImpl;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The personal settings tab. The web app has no personal settings to offer, so it has no content
 * and its caller does not show it.
 */
@ParametersAreNonnullByDefault
public class PersonalSettingsPresenter implements AccountSettingsPresenter.SettingsPresenter {

  private final AccountSettingsTabViewImpl _view = new AccountSettingsTabViewImpl();

  /**
   * Takes what the other tab presenters take, so the caller can build every tab the same way.
   */
  public PersonalSettingsPresenter(final PersonClientFactory personClientFactory, final BasicConstants basicConstants,
      final HolmesService holmes) {
  }

  /** Whether the tab has a section to show; never here. */
  public boolean hasContent() {
    return !_view.getSections().isEmpty();
  }

  /**
   * The caller should check hasContent first, or an empty tab pane is added.
   */
  public void addToParent(final HasWidgets.ForIsWidget parent) {
    parent.add(_view);
  }

  @Override
  public List<AccountSettingsSection> getSections() {
    return _view.getSections();
  }
}
