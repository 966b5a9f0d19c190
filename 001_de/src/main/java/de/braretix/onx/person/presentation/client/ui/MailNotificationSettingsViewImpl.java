/*
 * Two check boxes that the mail notification presenter fills and reads back: one for mails about
 * matters that concern the person, one for chat mails. The presenter sets each box's value,
 * visibility and label markup. It registers one change handler on both boxes, then reads the
 * values back through the two getters.
 */
package de.braretix.onx.person.presentation.client.ui;

import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

import de.braretix.onx.person.presentation.client.MailNotificationSettingsPresenter;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The mail notification settings: a box for the notifications that concern the person and one for
 * the chat mails.
 */
@ParametersAreNonnullByDefault
public class MailNotificationSettingsViewImpl extends Composite
    implements MailNotificationSettingsPresenter.MailNotificationSettingsView {

  private final CheckBox _concernMe = new CheckBox();
  private final CheckBox _chat = new CheckBox();

  public MailNotificationSettingsViewImpl() {
    final FlowPanel panel = new FlowPanel();
    panel.setStyleName("mail-notification-settings");
    _concernMe.setStyleName("mail-notification-concern-me");
    _chat.setStyleName("mail-notification-chat");
    panel.add(_concernMe);
    panel.add(_chat);
    initWidget(panel);
  }

  @Override
  public void addSectionHasChangesHandler(final ValueChangeHandler<Boolean> changeHandler) {
    _concernMe.addValueChangeHandler(changeHandler);
    _chat.addValueChangeHandler(changeHandler);
  }

  @Override
  public void setEmailNotificationConcernMe(final boolean value) {
    // Setting the value this way fires no change event, so the handler from
    // addSectionHasChangesHandler sees only the user's clicks.
    _concernMe.setValue(value);
  }

  @Override
  public void setEmailNotificationConcernMeVisible(final boolean value) {
    // A hidden box keeps its value, so isEmailNotificationConcernMe still reports it.
    _concernMe.setVisible(value);
  }

  @Override
  public void setEmailNotificationConcernMeHtml(final String markup) {
    // The markup becomes the box's label as HTML rather than plain text, so it is rendered, not
    // escaped.
    _concernMe.setHTML(markup);
  }

  @Override
  public void setChatEmailNotificationEnabled(final boolean value) {
    _chat.setValue(value);
  }

  @Override
  public void setChatEmailNotificationVisible(final boolean value) {
    _chat.setVisible(value);
  }

  @Override
  public void setChatEmailNotificationHtml(final String markup) {
    _chat.setHTML(markup);
  }

  @Override
  public boolean isEmailNotificationConcernMe() {
    return _concernMe.getValue();
  }

  @Override
  public boolean isChatEmailNotificationEnabled() {
    return _chat.getValue();
  }
}
