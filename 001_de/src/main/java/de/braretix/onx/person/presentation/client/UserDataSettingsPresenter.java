/*
 * Builds a settings tab with up to two sections and, in its constructor, adds the tab to the given
 * container. Which sections appear depends on AccountSettingsPresenter's visibility checks. Each
 * section's fields are built by a fill method that the section calls as its fill handler. Every
 * field flags unsaved changes, and the save button calls the person settings controller with the
 * fields' values at the moment of the click. Saves end in SectionSaveCallback subclasses, which on
 * success also empty the fields and show a confirmation.
 */
package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueBoxBase;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsSection;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsTabViewImpl;
import de.braretix.onx.person.presentation.shared.PersonSettingsControllerAsync;

import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The user data tab: a section that changes the mail address (through a confirmation link mailed
 * to the new address) and one that changes the password, each unless its field is hidden.
 */
@ParametersAreNonnullByDefault
public class UserDataSettingsPresenter implements AccountSettingsPresenter.SettingsPresenter {

  private static final BasicConstants TEXTS = I18nMediator.BASIC_CONSTANTS;

  private final AccountSettingsTabViewImpl _view = new AccountSettingsTabViewImpl();
  private final PersonId _personId;
  /**
   * Taken once, at construction, from the global factory; both saves use it.
   */
  private final PersonSettingsControllerAsync _controller =
      ClientFactoryImpl.INSTANCE.personSettingsController();

  public UserDataSettingsPresenter(final PersonId personId, final HasWidgets.ForIsWidget container) {
    _personId = personId;
    if (AccountSettingsPresenter.isEmailSectionVisible()) {
      _view.addSection(TEXTS.changeEmail(), this::fillEmailSection);
    }
    if (AccountSettingsPresenter.isPasswordSectionVisible()) {
      _view.addSection(TEXTS.changePassword(), this::fillPasswordSection);
    }
    // Exactly one section starts expanded, which builds its content at once. With both sections
    // visible the size is 2, so each gets expand(false) and stays empty until it is first opened.
    for (AccountSettingsSection section : _view.getSections()) {
      section.expand(_view.getSections().size() == 1);
      // The handler gets this tab's read-only list, so opening one section closes the other
      // sections of this tab only.
      section.addExpandClickHandler(new SectionExpandClickHandler(section, _view.getSections()));
      // A reset drops the fields and the changes flag, and expand(true) then runs the fill method
      // again, so the section returns with empty fields and a fresh save handler that replaces the
      // old one.
      section.setCancelClickHandler(event -> section.expandAndReset(true));
    }
    container.add(_view);
  }

  private void fillEmailSection(final AccountSettingsSection section) {
    final TextBox newMail = field(new TextBox(), "new-email", section);
    section.setContent(form(TEXTS.newEmail(), newMail));
    section.setSaveClickHandler(event -> {
      // Showing the loading state disables save and cancel until the callback ends it.
      section.setDisplayLoading(true);
      _controller.requestNewMail(_personId, newMail.getValue(), new SectionSaveCallback(section) {
        @Override
        public void handleSuccess(@Nullable final Void result) {
          super.handleSuccess(result);
          // Runs after super.handleSuccess has cleared the message. The confirmation set here
          // therefore replaces that empty message instead of being wiped by it.
          newMail.setValue("");
          section.setMessage(TEXTS.newEmailSent(), false);
        }
      });
    });
  }

  private void fillPasswordSection(final AccountSettingsSection section) {
    final PasswordTextBox current = field(new PasswordTextBox(), "current-password", section);
    final PasswordTextBox next = field(new PasswordTextBox(), "new-password", section);
    final FlowPanel content = form(TEXTS.currentPassword(), current);
    content.add(form(TEXTS.newPassword(), next));
    section.setContent(content);
    section.setSaveClickHandler(event -> {
      section.setDisplayLoading(true);
      _controller.changePassword(_personId, current.getValue(), next.getValue(), new SectionSaveCallback(section) {
        @Override
        public void handleSuccess(@Nullable final Void result) {
          super.handleSuccess(result);
          current.setValue("");
          next.setValue("");
          section.setMessage(TEXTS.passwordChanged(), false);
        }
      });
    });
  }

  /** A field whose edits mark the section as changed. */
  private static <T extends ValueBoxBase<String>> T field(final T box, final String styleName,
      final AccountSettingsSection section) {
    box.setStyleName(styleName);
    box.addValueChangeHandler(new SectionHasChangesHandler<>(section));
    // Typing marks the section at once, before the box loses focus, which is when a text box fires
    // its value change event.
    box.addKeyUpHandler(event -> section.hasChanges(true));
    return box;
  }

  /**
   * Puts a label above its box; the password form nests its second such panel inside the first.
   */
  private static FlowPanel form(final String label, final ValueBoxBase<String> box) {
    final FlowPanel panel = new FlowPanel();
    panel.add(new Label(label));
    panel.add(box);
    return panel;
  }

  @Override
  public List<AccountSettingsSection> getSections() {
    return _view.getSections();
  }
}
