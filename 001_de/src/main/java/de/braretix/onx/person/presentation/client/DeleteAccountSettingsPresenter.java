/*
 * Builds a single-section account-settings tab in which the signed-in user deletes their own
 * account. The section holds a hint, a password field and a delete button. The button stays
 * disabled until the field holds text. A click runs DeletePersonClickHandler for the current
 * login's person id, and the handler reads the password through the overridden getPassword. The
 * view is added to the container during construction, and getSections exposes its sections to
 * AccountSettingsPresenter.
 */
package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.account.presentation.ui.LoginManagerImpl;
import com.ellebex.toro.client.mediator.I18nMediator;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsSection;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsTabViewImpl;
import de.braretix.onx.person.presentation.client.ui.DeletePersonClickHandler;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The tab that deletes the user's own account, with their password.
 */
@ParametersAreNonnullByDefault
public class DeleteAccountSettingsPresenter implements AccountSettingsPresenter.SettingsPresenter {

  private final AccountSettingsTabViewImpl _view = new AccountSettingsTabViewImpl();

  public DeleteAccountSettingsPresenter(final HasWidgets.ForIsWidget container, final EventManager eventManager) {
    final BasicConstants texts = I18nMediator.BASIC_CONSTANTS;
    // The widgets are created inside the callback to which addSection hands the section being
    // filled. setContent at the end of the callback puts them in place.
    final AccountSettingsSection section = _view.addSection(texts.deleteAccount(), filled -> {
      final PasswordTextBox password = new PasswordTextBox();
      password.setStyleName("delete-account-password");
      final Button delete = new Button(texts.deleteAccount());
      delete.setStyleName("delete-account");
      delete.setEnabled(false);
      // Re-evaluated on each key release, so clearing the field disables the button again.
      password.addKeyUpHandler(event -> delete.setEnabled(!password.getValue().isEmpty()));
      // The person id is taken from LoginManagerImpl when the section is filled, so the account
      // deleted is always the signed-in user's.
      delete.addClickHandler(new DeletePersonClickHandler(LoginManagerImpl.getInstance().getPersonId(), eventManager,
          ClientFactoryImpl.INSTANCE.personClientFactory().profileConstants()) {
        @Override
        protected String getPassword() {
          // Read when the handler asks for it, so it returns the field's text at click time, not
          // at construction.
          return password.getValue();
        }
      });
      final FlowPanel content = new FlowPanel();
      content.add(new Label(texts.deleteAccountHint()));
      content.add(new Label(texts.password()));
      content.add(password);
      content.add(delete);
      filled.setContent(content);
    });
    // The tab has this one section, so it is shown expanded from the start.
    section.expand(true);
    container.add(_view);
  }

  @Override
  public List<AccountSettingsSection> getSections() {
    return _view.getSections();
  }
}
