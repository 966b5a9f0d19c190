/*
 * Builds a single-section account-settings tab. It shows on how many mobile devices the person is
 * signed in and offers one button that signs them out of all of them. The count arrives as a
 * constructor argument and is not fetched again. A click calls logoutFromAllMobileDevices for the
 * given person. On success, the tab sets the label to zero, disables the button and shows a
 * message, all without reloading the tab.
 */
package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.account.presentation.client.LoginControllerAsync;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Label;

import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsSection;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsTabViewImpl;

import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The tab that signs the person out of all their mobile devices: it shows on how many the person
 * is signed in, and its button signs them out.
 */
@ParametersAreNonnullByDefault
public class LogoutFromMobileDevicesPresenter implements AccountSettingsPresenter.SettingsPresenter {

  private final AccountSettingsTabViewImpl _view = new AccountSettingsTabViewImpl();

  public LogoutFromMobileDevicesPresenter(final HasWidgets.ForIsWidget container,
      final LoginControllerAsync loginController, final BasicConstants basicConstants, final PersonId personId,
      final long mobileDevicesCount) {
    final AccountSettingsSection section = _view.addSection(basicConstants.logoutFromMobileDevices(), filled -> {
      final FlowPanel content = new FlowPanel();
      // The label text is built from the count passed in, so it reflects the moment the presenter
      // was created.
      final Label count = new Label(basicConstants.mobileDevicesCount(mobileDevicesCount));
      count.setStyleName("mobile-devices-count");
      final Button logout = new Button(basicConstants.logoutFromMobileDevices());
      logout.setStyleName("logout-mobile-devices");
      // With nothing to sign out, the button starts disabled: a count of 0 disables it, 2 enables
      // it.
      logout.setEnabled(mobileDevicesCount > 0);
      logout.addClickHandler(event -> {
        // The loading state is set before the call; the callback receives the same section.
        filled.setDisplayLoading(true);
        loginController.logoutFromAllMobileDevices(personId, new SectionSaveCallback(filled) {
          @Override
          public void handleSuccess(@Nullable final Void result) {
            // The SectionSaveCallback success handling runs first, and the tab's own changes
            // follow it.
            super.handleSuccess(result);
            // The label is set to 0 locally instead of re-reading the count. The button is then
            // disabled, so a second click cannot repeat the call.
            count.setText(basicConstants.mobileDevicesCount(0));
            logout.setEnabled(false);
            filled.setMessage(basicConstants.loggedOutFromMobileDevices(), false);
          }
        });
      });
      content.add(count);
      content.add(logout);
      filled.setContent(content);
    });
    section.expand(true);
    container.add(_view);
  }

  @Override
  public List<AccountSettingsSection> getSections() {
    return _view.getSections();
  }
}
